package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Passes its input on unchanged: the output is the input buffer. A hard place holder is one that
 * the converters keep.
 */
public class PlaceHolderTdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";

    private boolean hard;

    public PlaceHolderTdb(String tag, EtensorDescriptor in, boolean hard) {
        super(tag);
        this.hard = hard;
        setInPort(inPort, in);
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

    public boolean isHard() {
        return hard;
    }
}
