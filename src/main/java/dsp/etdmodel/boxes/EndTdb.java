package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * An output of the FLN: its one in port holds the output tensor. An output without a bank goes to
 * L2.
 */
public class EndTdb extends TdBox {
    public static String inPort = "in";

    public EndTdb(String tag) {
        super(tag);
    }

    public EndTdb(String tag, EtensorDescriptor descriptor) {
        super(tag);
        setInPort(inPort, descriptor);
        if (!hasBank(descriptor.getMant())) {
            setMemBank(inPort, MemBankNames.L2);
        }
    }
}
