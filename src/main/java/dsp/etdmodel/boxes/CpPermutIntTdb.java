/*
 * Describes a permuting copy with one input port, input0, and one output port, output0. The
 * constructor keeps the lane indices, the permutation list and the interleaver mask in fields, but
 * stores isExpVector in the inherited param data. It then registers both ports and applies the
 * copy memory constraints of memConstraintsIdx to that port pair, and getIsExpVector reads the
 * flag back from the param data under the same key.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

import java.util.List;

/**
 * A copy that permutes the dimensions of a tensor and, when the lane dimension changes, moves the
 * lanes through the interleaver. The isExpVector flag is kept as a param.
 */
public class CpPermutIntTdb extends CopyTdb {
    /**
     * Param key shared by the setter in the constructor and the reader in getIsExpVector; it is
     * static and not final, so reassigning it moves where both of them look.
     */
    public static String isExpVectorParam = "isExpVector";

    private int inSimdIdx;
    private int outSimdIdx;
    private List<Integer> permuteIndexs;
    private int interlMaskOut;

    public CpPermutIntTdb(String tag, int inSimdIdx, int outSimdIdx, List<Integer> permuteIndexs, int interlMaskOut,
                          EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx, boolean isExpVector) {
        super(tag);
        this.inSimdIdx = inSimdIdx;
        this.outSimdIdx = outSimdIdx;
        this.permuteIndexs = permuteIndexs;
        this.interlMaskOut = interlMaskOut;
        setParamData(isExpVectorParam, isExpVector);
        setInPort(getInPortName(0), in);
        setOutPort(getOutPortName(), out);
        applyCopyMemConstraints(memConstraintsIdx, getInPortName(0), getOutPortName());
    }

    public String getInPortName(int idx) {
        return "input" + idx;
    }

    public String getOutPortName() {
        return "output0";
    }

    public int getInSimdIdx() {
        return inSimdIdx;
    }

    public int getOutSimdIdx() {
        return outSimdIdx;
    }

    public List<Integer> getPermuteIndexs() {
        return permuteIndexs;
    }

    public int getInterlMaskOut() {
        return interlMaskOut;
    }

    public boolean getIsExpVector() {
        return getParamData(isExpVectorParam).getBoolean();
    }
}
