package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * An input of the FLN: its one out port holds the input tensor where it lies in memory.
 */
public class StartTdb extends TdBox {
    public static String outPort = "out";

    public StartTdb(String tag) {
        super(tag);
    }

    public StartTdb(String tag, EtensorDescriptor descriptor) {
        super(tag);
        setOutPort(outPort, descriptor);
    }

    /**
     * The input lies in memory already: no engine writes it.
     */
    @Override
    public boolean isRealEngine() {
        return false;
    }
}
