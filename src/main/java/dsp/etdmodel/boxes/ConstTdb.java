package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A constant of the FLN: its one out port holds the constant tensor where it lies in memory.
 */
public class ConstTdb extends TdBox {
    public static String outPort = "out";

    public ConstTdb(String tag) {
        super(tag);
    }

    public ConstTdb(String tag, EtensorDescriptor descriptor) {
        super(tag);
        setOutPort(outPort, descriptor);
    }

    /**
     * The constant lies in memory already: no engine writes it.
     */
    @Override
    public boolean isRealEngine() {
        return false;
    }
}
