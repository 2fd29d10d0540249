package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Passes its input on unchanged: the output is the input buffer. A static (not dynamic) identity
 * takes the base of its producer when the graph is built.
 */
public class IdentityTdb extends TdBox {
    public static String inPort = "input0";
    public static String outPort = "output0";

    public IdentityTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, boolean dynamicFlag) {
        super(tag);
        this.dynamicFlag = dynamicFlag;
        setInPort(inPort, in);
        setOutPort(outPort, out);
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
