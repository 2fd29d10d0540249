package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * Passes its input on unchanged: the output is the input buffer. A hard place holder is one that
 * the converters keep.
 */
public class PlaceHolderTdb extends ViewTdb {
    public static String inPort = "in";
    public static String outPort = "out";

    private boolean hard;

    public PlaceHolderTdb(String tag, EtensorDescriptor in, boolean hard) {
        super(tag, inPort, outPort);
        this.hard = hard;
        setInPort(inPort, in);
        setOutPort(outPort, copyOf(in));
    }
}
