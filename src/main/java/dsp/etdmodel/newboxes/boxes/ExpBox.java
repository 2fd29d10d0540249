package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Exponent by two LUTs (most and least significant parts of the input); the output has the
 * input's shape. It is later broken down into LUT activations and a multiplication.
 */
public class ExpBox extends SizeConstrainBox {
    public static String lutMsbPort = "lutMsb";
    public static String lutLsbPort = "lutLsb";

    /**
     * The out port holds the given output descriptor.
     */
    public ExpBox(String tag, DTensorDesc in, DTensorDesc out, DTensorDesc lutMsb, DTensorDesc lutLsb, boolean paddingFlag,
                  int maxNofDims) {
        super(tag, in, out, paddingFlag);
        setInPort(lutMsbPort, lutMsb);
        setInPort(lutLsbPort, lutLsb);
        setMaxNumOfDim(maxNofDims);
        calcOutDesc();
    }

    public ExpBox(ExpBox other) {
        super(other);
    }

    @Override
    public ExpBox copy() {
        return new ExpBox(this);
    }

    public String getLutMsbPortName() {
        return lutMsbPort;
    }

    public String getLutLsbPortName() {
        return lutLsbPort;
    }

    @Override
    public void calcOutDesc() {
        calcSameOutDesc(false);
    }
}
