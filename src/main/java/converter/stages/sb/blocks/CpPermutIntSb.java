/*
 * Models a single-input permute box whose settings live in the param map under string keys, with
 * the output shape derived from the input shape by calcOutputShape. Each full constructor records
 * the input, the permute list, the input and output SIMD indices, a logical SIMD input size, an
 * optional interleave mask and an exponent flag before computing the output, because
 * calcOutputShape reads all of them. toTdBox hands the same settings and both port shapes to
 * CpPermutIntTdb. updateListsAfterUnite keeps the inherited dimension lists in step when
 * dimensions are merged.
 */
package converter.stages.sb.blocks;

import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CpPermutIntTdb;
import dsp.etdmodel.newboxes.api.NewShapeParams;

import java.util.ArrayList;
import java.util.List;

public class CpPermutIntSb extends SizeConstrainShapeBox {

    /**
     * Public keys under which the output SIMD index and the interleave mask are stored in the
     * param map.
     */
    public static String outSimdIdx = "outSimdIdx";
    public static String interlMaskOut = "interlMaskOut";
    /**
     * Logical SIMD input size recorded by the constructors that take no explicit size.
     */
    public static final int SIMD = 32;

    public CpPermutIntSb(String tag) {
        super(tag,1,1,MultiInputsType.GENERIC,false);
    }


    /**
     * Passes -1 as the interleave mask, which calcOutputShape reads as no mask, so the SIMD input
     * size comes from mant dimension 0.
     */
    public CpPermutIntSb(String tag, SbData input, int isimd_dim,int osimd_dim, List<Integer> permuteN) {
        this(tag);
        this.setInPort(getInPortName(0), input);
        setPermuteIndexs(permuteN);
        setInSimdIdx(isimd_dim);
        setOutSimdIdx(osimd_dim);
        setSimdInDimOrigSize(SIMD);
        setInterlMaskOut(-1);
        setIsExpVector(false);
        this.calcOutputShape();
    }

    /**
     * Variant that takes the logical SIMD input size and whether the exponent shape should equal
     * the mantissa shape.
     */
    public CpPermutIntSb(String tag, SbData input, int isimd_dim, int osimd_dim, int isSize, List<Integer> permuteN, boolean isExpVec) {
        this(tag);
        this.setInPort(getInPortName(0), input);
        setPermuteIndexs(permuteN);
        setInSimdIdx(isimd_dim);
        setOutSimdIdx(osimd_dim);
        setSimdInDimOrigSize(isSize);
        setInterlMaskOut(-1);
        setIsExpVector(isExpVec);
        this.calcOutputShape();
    }

    /**
     * Like the previous variant but with an interleave mask; the exponent shape stays that of the
     * input.
     */
    public CpPermutIntSb(String tag, SbData input, int isimd_dim, int osimd_dim, int isSize, List<Integer> permuteN, int interlMaskOut) {
        this(tag);
        this.setInPort(getInPortName(0), input);
        setPermuteIndexs(permuteN);
        setInSimdIdx(isimd_dim);
        setOutSimdIdx(osimd_dim);
        setInterlMaskOut(interlMaskOut);
        setSimdInDimOrigSize(isSize);
        setIsExpVector(false);
        this.calcOutputShape();
    }

    private void setIsExpVector(boolean isExpVector) {
        this.setParamData("isExpVector", isExpVector);
    }

    public CpPermutIntSb(String tag, SbData input, int isimd_dim,int osimd_dim, List<Integer> permuteN, int interlMaskOut) {
        this(tag);
        this.setInPort(getInPortName(0), input);
        setPermuteIndexs(permuteN);
        setInSimdIdx(isimd_dim);
        setOutSimdIdx(osimd_dim);
        setInterlMaskOut(interlMaskOut);
        setSimdInDimOrigSize(SIMD);
        setIsExpVector(false);
        this.calcOutputShape();

    }
    private void setPermuteIndexs(List<Integer> list) {
        // Stores a new ArrayList, so later edits to the caller's list do not change the stored
        // permutation.
        this.setParamData("permuteList", new Param(new ArrayList<>(list)));
    }
    private void setInterlMaskOut(int i) {
        this.setParamData(interlMaskOut,i);
    }

    private void setSimdInDimOrigSize(int i) {
        this.setParamData("simdInLogicSize",i);
    }

    private void setInSimdIdx(int i) {
        this.setParamData("simdInIdx", i);
    }


    private void setOutSimdIdx(int i) {
        this.setParamData(outSimdIdx, i);
    }

    public int getInterlMaskOut() {
        return this.getParamData(interlMaskOut).getInt();
    }

    public int getInSimdIdx() {
        return this.getParamData("simdInIdx").getInt();
    }

    public int getOutSimdIdx() {
        return this.getParamData(outSimdIdx).getInt();
    }

    /**
     * Returns the value stored under "simdInLogicSize", the logical SIMD input size.
     */
    public int getSimdInDimOrigSizeName() {
        return this.getParamData("simdInLogicSize").getInt();
    }

    public List<Integer> getPermuteIndexs() {
        return this.getParamData("permuteList").getIntList();
    }


    public CpPermutIntSb(CpPermutIntSb cpPermutSb) {
        super(cpPermutSb);
    }

    @SuppressWarnings("CheckResult")
    @Override
    public CpPermutIntSb copy() {
        return new CpPermutIntSb(this);
    }

    /**
     * For each pair of merged dimensions, rewrites the unitable and sliceable dimension lists
     * through SizeConstrainsTools and snapshots the current input and output mant sizes. The
     * snapshot is the same on every pass; only the list updates depend on the pair.
     */
    @Override
    public void updateListsAfterUnite(NewShapeParams newShapeParams) {
        for(Tuple2<Integer, Integer> dimsToUnite : newShapeParams.dimsToUniteList){
            ListOfUnitableDims = SizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(ListOfUnitableDims,   dimsToUnite);
            ListOfSliceableDims = SizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(ListOfSliceableDims,  dimsToUnite);

            inputShapeBeforeSlices = new ArrayList<>(getInPortData(0).getMant().getDimSizes());
            outputShapeBeforeSlices = new ArrayList<>(getOutPortData().getMant().getDimSizes());
        }
    }

    @Override
    public void calcOutputShape() {
        List<Integer> outDim = new ArrayList<>();
        List<Integer> expOutList = new ArrayList<>(this.getInPortData(0).exp.getDimSizes());
        List<Integer> mantOutList = new ArrayList<>(this.getInPortData(0).mant.getDimSizes());
        List<Integer> permuteIndexs = getPermuteIndexs();

        // With a mask, the SIMD input size is its count of set bits, e.g. mask 15 gives 4; without
        // one it is mant dimension 0.
        int SimdInSize = (this.getInterlMaskOut() != -1)?
                Integer.bitCount(this.getInterlMaskOut())
                :
                mantOutList.get(0);

        int simdOutIdx = getOutSimdIdx();
        int simdInIdx = getInSimdIdx();
        int simdOutSize = mantOutList.get(0);

        List<Integer> mantInList = getInPortData(0).getMant().getDimSizes();
        int idx = 0;
        // Permute entries index the dimensions after the SIMD one, hence the +1: entry k of the
        // result is input mant dimension permuteIndexs[k]+1.
        for (int i=0;i<permuteIndexs.size();i++){
            outDim.add(idx, mantInList.get(permuteIndexs.get(i)+1));
            idx++;
        }

        int simdSize = getInPortData(0).getDimSizes(0);
        // When the SIMD moves to another dimension, both SIMD indices must appear in the permute
        // list, since indexOf gives -1 otherwise and get(-1) throws. Example: mant [32,4,64,8],
        // permute [2,0,1], in index 1, out index 0, no mask, logical size 32 and a dimension-0
        // size of 32. outDim is [8,4,64]; position 1 becomes ceil(4/32)=1 and position 2 becomes
        // 64*32=2048, giving [32,8,1,2048] once the SIMD width is prepended.
        if(simdOutIdx!=simdInIdx) {
            int newSimdOutIdx = permuteIndexs.indexOf(simdOutIdx);
            int newSimdInIdx = permuteIndexs.indexOf(simdInIdx);
            int newSimdOutSize = (int)Math.ceil((double)(outDim.get(newSimdOutIdx))  / simdOutSize);
            int newSimdInSize = getSimdInDimOrigSizeName();

            // If the logical size is not a multiple of the dimension-0 size, the logical size
            // itself becomes the new SIMD input dimension.
            if(getSimdInDimOrigSizeName() %simdSize == 0){
                newSimdInSize = outDim.get(newSimdInIdx)*SimdInSize;
            }
            outDim.set(newSimdInIdx, newSimdInSize);
            outDim.set(newSimdOutIdx, newSimdOutSize);
        }
        // The input's mant dimension 0 stays the leading output dimension.
        outDim.add(0, simdOutSize);
        SbData output;
        // With isExpVector the exponent takes the full output shape; otherwise it keeps the
        // input's exponent sizes.
        if (getIsExpVector()){
            output = new SbData(new Shape(outDim),new Shape(outDim));
        }else {
            output = new SbData(new Shape(outDim),new Shape(expOutList));
        }
        setOutPortData(this.getOutPortName(), this.getInPortData(0));
        setOutPort(this.getOutPortName(), output);
    }

    @Override
    public CpPermutIntTdb toTdBox() {
        CpPermutIntTdb tdBox = new CpPermutIntTdb(this.getTag(),
                getInSimdIdx(),
                getOutSimdIdx(),
                getPermuteIndexs(),
                getInterlMaskOut(),
                new EtensorDescriptor((SbData) this.getPortData(getInPortName())), //input
                new EtensorDescriptor((SbData) this.getPortData(getOutPortName())), //output
                this.getMemConstraintsIdx(),
                getIsExpVector());
        // The TDB constructor takes no logical size, so it is copied over as a param.
        tdBox.setParamData("simdInLogicSize",this.getParamData("simdInLogicSize"));
        return tdBox;
    }

    private boolean getIsExpVector() {
        return this.getParamData("isExpVector").getBoolean();
    }
}
