package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Gives its input buffer a new shape: the output lies at the input's base with the dense
 * increments of the new shape.
 */
public class ReshapeTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    public ReshapeTdb(String tag, EtensorDescriptor in, EtensorDescriptor out) {
        super(tag);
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
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        placeOver(in.getMant(), out.getMant(), 0, out.getMant().getShape().getDimDistances());
        if (in.getMant().getUnsigned()) {
            out.getMant().setUnsigned(true);
        }
        if (hasExpMemory(in)) {
            placeOver(in.getExp(), out.getExp(), 0, out.getExp().getShape().getDimDistances());
        }
    }

    @Override
    public void calcInputs() {
        EtensorDescriptor in = getPortData(inPort);
        EtensorDescriptor out = getPortData(outPort);
        placeOverIfFree(out.getMant(), in.getMant(), 0, in.getMant().getShape().getDimDistances());
        if (hasExpMemory(in)) {
            placeOverIfFree(out.getExp(), in.getExp(), 0, in.getExp().getShape().getDimDistances());
        }
    }
}
