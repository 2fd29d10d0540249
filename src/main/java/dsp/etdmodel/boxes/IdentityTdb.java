package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * Passes its input on unchanged: the output is the input buffer. A static (not dynamic) identity
 * takes the base of its producer when the graph is built.
 */
public class IdentityTdb extends ViewTdb {
    public static String inPort = "input0";
    public static String outPort = "output0";

    public IdentityTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, boolean dynamicFlag) {
        super(tag, inPort, outPort);
        this.dynamicFlag = dynamicFlag;
        setInPort(inPort, in);
        setOutPort(outPort, out);
    }
}
