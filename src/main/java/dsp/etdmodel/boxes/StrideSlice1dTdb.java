package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.etdmodel.general.TdBox;

/**
 * Takes every inc-th element from offset, length elements, along the single dimension of its
 * input, packing them into whole vectors.
 */
public class StrideSlice1dTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private Shape offset;
    private Shape inc;
    private Shape length;

    public StrideSlice1dTdb(String tag, Shape offset, Shape inc, Shape length, EtensorDescriptor in,
                            EtensorDescriptor out) {
        super(tag);
        this.offset = offset;
        this.inc = inc;
        this.length = length;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
