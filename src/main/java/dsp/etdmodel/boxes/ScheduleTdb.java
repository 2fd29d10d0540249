package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * Passes its input on once the tensor on the wait port is ready. The output is the input buffer;
 * the wait port only orders the tasks.
 */
public class ScheduleTdb extends ViewTdb {
    public static String inPort = "input";
    public static String waitPort = "wait";
    public static String outPort = "output";

    public ScheduleTdb(String tag, EtensorDescriptor in, EtensorDescriptor wait) {
        super(tag, inPort, outPort);
        setInPort(inPort, in);
        setInPort(waitPort, wait);
        setOutPort(outPort, copyOf(in));
    }
}
