package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Softmax along the channel dim, with its exp and 1/x LUTs; the output has the input's shape. It
 * is limited to 2 dims and later broken down into its steps.
 */
public class SoftMaxBox extends SizeConstrainBox {
    public static String lutExpXPort = "lutExpXPort";
    public static String lutOneDivXPort = "lutOneDivXPort";

    public SoftMaxBox(String tag, DTensorDesc in) {
        super(tag, 1, 1, MultiInputsType.LUT, false);
        setInPort(getInPortName(), in);
        setMaxNumOfDim(2);
        calcOutDesc();
    }

    /**
     * A deep copy; the callers pass shareDescs false.
     */
    public SoftMaxBox(SoftMaxBox other, boolean shareDescs) {
        super(other);
    }

    @Override
    public SoftMaxBox copy() {
        return new SoftMaxBox(this, false);
    }

    @Override
    public void calcOutDesc() {
        calcSameOutDesc(false);
    }
}
