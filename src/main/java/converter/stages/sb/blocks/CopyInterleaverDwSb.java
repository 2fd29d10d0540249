/*
 * Computes the output shape of a depthwise interleaving copy by chaining other shape boxes. The
 * chain runs through a zero-padding slice copy, a permutation, input expansion, interleaving and a
 * second permutation, then splits a dimension, drops one and applies a width stride. Each setting
 * is written both as a parameter and into a field, and calcOutputShape and toTdBox read the
 * fields. The slice lists exist only as parameters. Every full constructor first runs the
 * four-argument constructor, then sets input, stride, padding and slice, and calls calcOutputShape
 * last because it reads all of them.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CopyInterleaverDwTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CopyInterleaverDwSb extends ShapeBox {
    /**
     * Each of these fields mirrors a parameter written by the same setter, so writing the
     * parameter store directly would leave the field, and the shapes and box built from it,
     * unchanged.
     */
    private int InterleaverType;
    private int nofZeros;
    private ArrayList<Integer> outDimMap;
    /**
     * Stride and the four padding sizes default to 1 until a constructor or setter changes them.
     */
    private int strideW = 1;
    /* ports */
    public static String inPort = "input";
    public static String outPort = "output";
    private int zpHTop = 1;
    private int zpHLow = 1;
    private int zpWLeft = 1;
    private int zpWRight = 1;

    /**
     * Re-stores the current stride, 1 at this point, so that parameter exists even when no stride
     * is given; no slice is set, so calcOutputShape cannot run from here alone.
     */
    public CopyInterleaverDwSb(String tag, int interleaverType, int nofZeros, ArrayList<Integer> outDimMap) {
        super(tag);
        setInterleaverType(interleaverType);
        setNofZeros(nofZeros);
        setOutDimMap(outDimMap);
        setStrideW(strideW);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
    }

    /**
     * Keeps the default stride and padding, and derives the slice from the input through
     * setDefaultSlice.
     */
    public CopyInterleaverDwSb(String tag, int type, int nofZeros, ArrayList<Integer> outDimMap, SbData in) {
        this(tag, type, nofZeros, outDimMap);
        this.setInPort(inPort, in);
        setStrideW(strideW);
        setDefaultSlice(in);
        calcOutputShape();
    }

    public CopyInterleaverDwSb(String tag, int type, int nofZeros, ArrayList<Integer> outDimMap, int strideWidth, SbData in) {
        this(tag, type, nofZeros, outDimMap);
        this.setInPort(inPort, in);
        setStrideW(strideWidth);
        setDefaultSlice(in);
        calcOutputShape();
    }

    public CopyInterleaverDwSb(String tag, int type, int nofZeros, ArrayList<Integer> outDimMap, int strideWidth, int zpHT, int zpHL, int zpWL, int zpWR, SbData in) {
        this(tag, type, nofZeros, outDimMap);
        this.setInPort(inPort, in);
        setStrideW(strideWidth);
        setZpHTop(zpHT);
        setZpHLow(zpHL);
        setZpWLeft(zpWL);
        setZpWRight(zpWR);
        setDefaultSlice(in);
        calcOutputShape();
    }

    /**
     * Takes offset, increment and length from the caller instead of deriving the slice from the
     * input.
     */
    public CopyInterleaverDwSb(String tag, int type, int nofZeros, ArrayList<Integer> outDimMap, int strideWidth, int zpHT, int zpHL, int zpWL, int zpWR,
                        List<Integer> offset, List<Integer> inc, List<Integer> length, SbData in) {
        this(tag, type, nofZeros, outDimMap);
        this.setInPort(inPort, in);
        setStrideW(strideWidth);
        setZpHTop(zpHT);
        setZpHLow(zpHL);
        setZpWLeft(zpWL);
        setZpWRight(zpWR);
        setOffset(offset);
        setInc(inc);
        setLength(length);
        calcOutputShape();
    }

    /**
     * The mirrored fields belong to this class, so they are restored through their setters, which
     * also rewrite the parameters; the slice is not set again and the output shape is not
     * recomputed.
     */
    public CopyInterleaverDwSb(CopyInterleaverDwSb a) {
        super(a);

        setInterleaverType(a.getInterleaverType());
        setNofZeros(a.getNofZeros());
        setOutDimMap(a.getOutDimMap());

        // stride and zero-padding
        setStrideW(a.strideW);
        setZpHTop(a.zpHTop);
        setZpHLow(a.zpHLow);
        setZpWLeft(a.zpWLeft);
        setZpWRight(a.zpWRight);
    }


    /**
     * Covers the whole input: for four dimensions and a mantissa [32, H, W, C], the offset is [0,
     * 0, 0, 0], the increment [1, 1, 1, 1] and the length [32, H, W, C].
     */
    private void setDefaultSlice(SbData in) {
        setOffset(Collections.nCopies(in.getNofDim(), 0));
        setInc(Collections.nCopies(in.getNofDim(), 1));
        setLength(in.getMant().getDimSizes());
    }

    public int getInterleaverType(){
        return InterleaverType;
    }

    public void setInterleaverType(int _InterleaverType){
        this.InterleaverType = _InterleaverType;
        this.setParamData("InterleaverType", new Param(InterleaverType));
    }

    public int getNofZeros(){
        return nofZeros;
    }

    private void setNofZeros(int _nofZeros){
        this.setParamData("nofZeros", new Param(_nofZeros));
        this.nofZeros = _nofZeros;
    }

    public ArrayList<Integer> getOutDimMap(){
        return outDimMap;
    }

    public void setOutDimMap(ArrayList<Integer> _outDimMap){
        this.setParamData("outDimMap", new Param(_outDimMap));
        this.outDimMap = _outDimMap;
    }

    public int getStrideW(){
        return strideW;
    }

    public void setStrideW(int _strideW){
        this.setParamData("strideW", new Param(_strideW));
        this.strideW = _strideW;
    }

    public int getZpHTop() {
        return zpHTop;
    }
    private void setOffset(List<Integer> list) {
        setParamData("sliceOffset", new Param(new ArrayList<>(list)));
    }
    private void setInc(List<Integer> list) {
        setParamData("sliceInc", new Param(new ArrayList<>(list)));
    }
    private void setLength(List<Integer> list) {
        setParamData("sliceLength", new Param(new ArrayList<>(list)));
    }
    public List<Integer> getOffset() {
        return getParamData("sliceOffset").getIntList();
    }
    public List<Integer> getInc() {
        return getParamData("sliceInc").getIntList();
    }
    public List<Integer> getLength() {
        return getParamData("sliceLength").getIntList();
    }

    public void setZpHTop(int zpHTop) {
        this.setParamData("zpHTop", new Param(zpHTop));
        this.zpHTop = zpHTop;
    }
    public int getZpHLow() {
        return zpHLow;
    }
    public void setZpHLow(int zpHLow) {
        this.setParamData("zpHLow", new Param(zpHLow));
        this.zpHLow = zpHLow;
    }
    public int getZpWLeft() {
        return zpWLeft;
    }
    public void setZpWLeft(int zpWLeft) {
        this.setParamData("zpWLeft", new Param(zpWLeft));
        this.zpWLeft = zpWLeft;
    }
    public int getZpWRight() {
        return zpWRight;
    }
    public void setZpWRight(int zpWRight) {
        this.setParamData("zpWRight", new Param(zpWRight));
        this.zpWRight = zpWRight;
    }

    @Override
    public CopyInterleaverDwSb copy() {
        return new CopyInterleaverDwSb(this);
    }

    @Override
    public void calcOutputShape() {

        // Only dimensions 1 and 2 are padded, with top and left sizes before and low and right
        // sizes after; padExpd is false for every dimension.
        String copyZpTag = "copyZeroPadding";
        List<Boolean> padExpd = new ArrayList<>(Arrays.asList(false, false, false, false));
        ArrayList<Integer> padBefore = new ArrayList<>(Arrays.asList(0, zpHTop, zpWLeft, 0));
        ArrayList<Integer> padAfter = new ArrayList<>(Arrays.asList(0, zpHLow, zpWRight, 0));

        List<Integer> offsetList = getParamData("sliceOffset").getIntList();
        List<Integer> incList = getParamData("sliceInc").getIntList();
        List<Integer> lengthList = getParamData("sliceLength").getIntList();

        // Each box in the chain is built only so its output port data can be read as the next
        // box's input; the boxes are then discarded and only the final shape is kept.
        CopyZpSb copyZpSb = new CopyZpSb(copyZpTag, padBefore, padAfter, padExpd, offsetList, incList, lengthList, (SbData) getPortData(inPort));

        String permuteBeforeTag = "permuteBefore";
        // The same outDimMap is used for both permutations, before and after interleaving.
        PermuteSb permuteBeforeSb = new PermuteSb(permuteBeforeTag, outDimMap, (SbData)copyZpSb.getPortData(CopyZpSb.outPort));

        String IfmapExpansionTag = "IfmapExpansion";
        IfmapExpansionDwSb IfmapExpansionSb = new IfmapExpansionDwSb(IfmapExpansionTag, (SbData) permuteBeforeSb.getPortData(PermuteSb.outPort));

        String curConvTag = "interleaverDw";
        InterleaverDwSb InterleaverSb = new InterleaverDwSb(curConvTag, this.InterleaverType, this.nofZeros, (SbData) IfmapExpansionSb.getPortData(IfmapExpansionDwSb.outPort));

        String permuteAfterTag = "permuteAfter";

        PermuteSb permuteAfterSb = new PermuteSb(permuteAfterTag, outDimMap, (SbData)InterleaverSb.getPortData(InterleaverDwSb.outPort));

        SbData inSbData = (SbData) permuteAfterSb.getPortData(PermuteSb.outPort);

        Shape mantInShape = inSbData.getMant();
        // SplitDimSb gets dimension index 2 and one quarter of that size by integer division, so
        // 36 gives 9 and 38 also gives 9.
        int newDimSize = (mantInShape.getDimSizes().get(2)) / 4;
        String splitDimTag = "splitDim";
        SplitDimSb splitDimSb = new SplitDimSb(splitDimTag, 2 , newDimSize , (SbData) permuteAfterSb.getPortData(PermuteSb.outPort));
        SbData splitDimOut = (SbData)splitDimSb.getPortData(SplitDimSb.outPort);

        // drop dimension 4 of the split result
        List<Integer> splitDimSizesMant = new ArrayList<>(splitDimOut.getMant().getDimSizes());
        List<Integer> splitDimSizesExp = new ArrayList<>(splitDimOut.getExp().getDimSizes());
        // remove with an int argument deletes the element at position 4, not the value 4, so the
        // split result needs at least five dimensions or IndexOutOfBoundsException is thrown.
        splitDimSizesMant.remove(4);
        splitDimSizesExp.remove(4);
        SbData removedLastDim = new SbData(new Shape(splitDimSizesMant), new Shape(splitDimSizesExp), splitDimOut.getType());
        // The stride is applied last, to the shape left after the split and the removal.
        SbData data = calcStride(removedLastDim);
        this.setOutPortData(outPort,  data);
    }

    @Override
    public CopyInterleaverDwTdb toTdBox() {
        // The slice lists go through scalar2Vec; every other setting comes from the mirrored
        // fields.
        List<Integer> offsetVec = scalar2Vec(getOffset());
        List<Integer> incVec = scalar2Vec(getInc());
        List<Integer> lengthVec = scalar2Vec(getLength());

        CopyInterleaverDwTdb tdBox = new CopyInterleaverDwTdb(getTag(),
                InterleaverType,
                nofZeros,
                strideW,
                zpHTop, zpHLow, zpWLeft, zpWRight,
                outDimMap,
                offsetVec, incVec, lengthVec,
                new EtensorDescriptor((SbData) getPortData(inPort)),
                new EtensorDescriptor((SbData) getPortData(outPort)));
        return tdBox;
    }

    /**
     * Only mantissa dimension 2 changes; the exponent shape and the data type carry over
     * unchanged.
     */
    public SbData calcStride(SbData inSbData) {
        Shape mantInShape = inSbData.getMant();
        Shape expInShape = inSbData.getExp();

        List<Integer> mantOutDims = new ArrayList<>(mantInShape.getDimSizes());
        List<Integer> expOutDims = new ArrayList<>(expInShape.getDimSizes());

        // Ceiling division of the size by strideW, e.g. 10 or 9 with stride 2 both give 5; a
        // strideW of 0 throws ArithmeticException.
        int newDimSize = ((mantInShape.getDimSizes().get(2)) - 1) / strideW + 1;

        mantOutDims.set(2, newDimSize);

        Shape mantOutShape = new Shape(mantOutDims);
        Shape expOutShape = new Shape(expOutDims);

        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        return outSbData;
    }

}
