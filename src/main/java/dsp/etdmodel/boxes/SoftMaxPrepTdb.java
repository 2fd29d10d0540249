/*
 * Sets up a softmax preparation box with three inputs (the ifmap, the LUT and the per-channel
 * maxima) and two outputs (the accumulated sum and the exponent values). It keeps lutExp,
 * inputExp, chIdx, simdIdx and simdInLogicSize and clears memConstraint.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Prepares a softmax: the exponents of the input less the channel max (through the LUT) and their
 * sum.
 */
public class SoftMaxPrepTdb extends TdBox {
    public static String ifmapPort = "ifmap";
    public static String lutPort = "lut";
    public static String maxPerChDimPort = "maxPerChDim";
    public static String accOutputPort = "accOutput";
    public static String expOutputPort = "expOutput";

    private int lutExp;
    private int inputExp;
    private int chIdx;
    private int simdIdx;
    private int simdInLogicSize;

    public SoftMaxPrepTdb(String tag, EtensorDescriptor ifmap, EtensorDescriptor lut, EtensorDescriptor maxPerChDim,
                          EtensorDescriptor accOutput, EtensorDescriptor expOutput, int lutExp, int inputExp,
                          int chIdx, int simdIdx, int simdInLogicSize) {
        super(tag);
        this.lutExp = lutExp;
        this.inputExp = inputExp;
        this.chIdx = chIdx;
        this.simdIdx = simdIdx;
        this.simdInLogicSize = simdInLogicSize;
        setInPort(ifmapPort, ifmap);
        setInPort(lutPort, lut);
        setInPort(maxPerChDimPort, maxPerChDim);
        // accOutput and expOutput are separate out ports, each with its own descriptor supplied by
        // the caller.
        setOutPort(accOutputPort, accOutput);
        setOutPort(expOutputPort, expOutput);
        memConstraint = false;
    }
}
