package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Holds a tensor: its one in port keeps the producer's buffer from being released or reused while
 * the FLN runs.
 */
public class DataHolderTdb extends TdBox {
    public static String inPort = "in";

    public DataHolderTdb(String tag, EtensorDescriptor descriptor) {
        super(tag);
        setInPort(inPort, descriptor);
        memConstraint = false;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }
}
