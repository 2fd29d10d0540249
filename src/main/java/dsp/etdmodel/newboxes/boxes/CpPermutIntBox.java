/*
 * Derives the output of a permuting copy that can move the SIMD axis to another dim. The
 * constructor stores the permutation, the input's first SIMD dim, the target dim and the logic
 * size along the input SIMD dim as params, then computes the output. calcOutDesc reorders the
 * shape and, when the SIMD dim moves, turns the old dim into an element count and the new one into
 * a vector count. calcInDesc shares the quantization info back, and toTdbox passes the params on,
 * adding the logic size afterwards.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.etdmodel.boxes.CpPermutIntTdb;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copy that permutes the dims and moves the SIMD axis from the input's SIMD dim to outSimdIdx:
 * the old SIMD dim then counts elements and the new one vectors.
 */
public class CpPermutIntBox extends SizeConstrainBox {
    public static String inPort = "input0";
    public static String outPort = "output0";
    public static String outSimdIdx = "outSimdIdx";
    public static String interlMaskOut = "interlMaskOut";

    /**
     * inSimdLogicSize is the number of elements along the input's SIMD dim.
     */
    public CpPermutIntBox(String tag, DTensorDesc in, int outSimdIdx, int inSimdLogicSize, List<Integer> permuteN, boolean isExpVec) {
        super(tag, 1, 1, MultiInputsType.GENERIC, false);
        setInPort(getInPortName(), in);
        setParamData("permuteList", new ArrayList<>(permuteN));
        // The input SIMD dim is captured once at construction; a later change of input does not
        // update it.
        setParamData("simdInIdx", in.getSimdFirstDim());
        setParamData(CpPermutIntBox.outSimdIdx, outSimdIdx);
        setParamData("simdInLogicSize", inSimdLogicSize);
        // -1 means no interleave mask, so calcOutDesc uses the full SIMD size for the input lanes.
        setParamData(interlMaskOut, -1);
        setParamData("isExpVector", isExpVec);
        calcOutDesc();
    }

    public CpPermutIntBox(CpPermutIntBox other) {
        super(other);
    }

    @Override
    public CpPermutIntBox copy() {
        return new CpPermutIntBox(this);
    }

    public List<Integer> getPermuteIndexs() {
        return getParamData("permuteList").getIntList();
    }

    public int getInSimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    public int getOutSimdIdx() {
        return getParamData(outSimdIdx).getInt();
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        List<Integer> permute = getPermuteIndexs();
        List<Integer> outShape = Calc.reorder(in.getShape(), permute);
        int simdSize = in.getSimdSize();
        int interlMask = getParamData(interlMaskOut).getInt();
        // With a mask, only its set bits count as lanes: a mask with 4 bits set gives 4.
        int simdInSize = interlMask != -1 ? Integer.bitCount(interlMask) : simdSize;
        // The output position of the target dim, found by where it stands in the permutation.
        int newSimdOutIdx = permute.indexOf(getOutSimdIdx());
        // Without an input SIMD axis the last vector counts as full.
        int lastVecNofElements = in.getLogicInfo().getSimdAxis().isEmpty() ? simdSize
                : in.getLogicInfo().getSimdAxis().get(0).lastVecNofElements;
        if (getOutSimdIdx() != getInSimdIdx()) {
            int newSimdInIdx = permute.indexOf(getInSimdIdx());
            int outSimdElements = outShape.get(newSimdOutIdx);
            // The target dim counts elements in the input, so it becomes a vector count: 12
            // elements with a SIMD size of 8 give 2 vectors and a last vector of 12 - 8 = 4.
            int newSimdOutSize = (int) Math.ceil((double) outSimdElements / simdSize);
            int simdInLogicSize = getParamData("simdInLogicSize").getInt();
            // A logic size that fills whole vectors makes the old SIMD dim its vector count times
            // the lanes (5 vectors times 8 gives 40, or times 4 with a 4-lane mask); otherwise the
            // logic size itself is used, e.g. 37.
            int newSimdInSize = simdInLogicSize % simdSize == 0 ? outShape.get(newSimdInIdx) * simdInSize : simdInLogicSize;
            outShape.set(newSimdInIdx, newSimdInSize);
            outShape.set(newSimdOutIdx, newSimdOutSize);
            lastVecNofElements = outSimdElements - (newSimdOutSize - 1) * simdSize;
        }
        List<DSimdAxis> simdAxes = new ArrayList<>();
        // The output has exactly one SIMD axis, at the target position, and zero pads on every
        // dim.
        simdAxes.add(new DSimdAxis(newSimdOutIdx, lastVecNofElements, simdSize, outShape.get(newSimdOutIdx)));
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(simdAxes, zeros, zeros), in);
    }

    @Override
    public void calcInDesc() {
        shareQinfoBack(getInPortData(0), getOutPortData());
    }

    @Override
    public CpPermutIntTdb toTdbox() {
        CpPermutIntTdb tdBox = new CpPermutIntTdb(getTag(), getInSimdIdx(), getOutSimdIdx(), getPermuteIndexs(),
                getParamData(interlMaskOut).getInt(), etensorDesc(getInPortName()), etensorDesc(getOutPortName()),
                getMemConstraintsIdx(), getParamData("isExpVector").getBoolean());
        // The logic size is not a constructor argument of the Tdb, so it is copied over as a param
        // afterwards.
        tdBox.setParamData("simdInLogicSize", getParamData("simdInLogicSize"));
        return tdBox;
    }
}
