package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Passes its input on once the tensor on the wait port is ready. The output is the input buffer;
 * the wait port only orders the tasks.
 */
public class ScheduleTdb extends TdBox {
    public static String inPort = "input";
    public static String waitPort = "wait";
    public static String outPort = "output";

    public ScheduleTdb(String tag, EtensorDescriptor in, EtensorDescriptor wait) {
        super(tag);
        setInPort(inPort, in);
        setInPort(waitPort, wait);
        setOutPort(outPort, copyOf(in));
        memConstraint = false;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    @Override
    public void calcOutputDescriptor() {
        sameBufferForward(inPort, outPort);
    }

    @Override
    public void calcInputs() {
        sameBufferBackward(inPort, outPort);
    }
}
