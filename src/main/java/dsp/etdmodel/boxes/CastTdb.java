/*
 * Registers a cast step with one input and one output port. It keeps as plain settings the two
 * exponents, the saturation thresholds, the output sign, the lane sizes and the vectorExp flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Casts its input from exponent expIn to expOut, saturating to the thresholds, into the output lane
 * width.
 */
public class CastTdb extends TdBox {
    public static String inPort = "input0";
    public static String outPort = "output0";

    private int expIn;
    private int expOut;
    private int castThrLow;
    private int castThrHigh;
    private boolean outputUnsigned;
    private int outputSimdSize;
    private int simdIndex;
    private int simdOut;
    private boolean vectorExp;

    /**
     * The descriptors sit between simdOut and vectorExp. The int parameters before them are easy
     * to swap, since none is checked here.
     */
    public CastTdb(String tag, int expIn, int expOut, int castThrLow, int castThrHigh, boolean outputUnsigned,
                   int outputSimdSize, int simdIndex, int simdOut, EtensorDescriptor in, EtensorDescriptor out,
                   boolean vectorExp) {
        super(tag);
        this.expIn = expIn;
        this.expOut = expOut;
        this.castThrLow = castThrLow;
        this.castThrHigh = castThrHigh;
        this.outputUnsigned = outputUnsigned;
        this.outputSimdSize = outputSimdSize;
        this.simdIndex = simdIndex;
        this.simdOut = simdOut;
        this.vectorExp = vectorExp;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
