package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.Map;

/**
 * A shape box seen from L2: all of its ports are tensors in L2. The box stands for the work that
 * the processes do on it, and its ports are later replaced by the ports of the process graphs.
 */
public class L2Tdb extends TdBox {

    public L2Tdb(String tag, Map<String, SbData> inPorts, Map<String, SbData> outPorts) {
        super(tag);
        for (Map.Entry<String, SbData> entry : inPorts.entrySet()) {
            setInPort(entry.getKey(), new EtensorDescriptor(entry.getValue()));
            setMemBank(entry.getKey(), MemBankNames.L2);
        }
        for (Map.Entry<String, SbData> entry : outPorts.entrySet()) {
            setOutPort(entry.getKey(), new EtensorDescriptor(entry.getValue()));
            setMemBank(entry.getKey(), MemBankNames.L2);
        }
    }
}
