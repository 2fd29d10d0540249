package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.Map;
import java.util.Objects;

/**
 * A copy of a tensor from the memory of its input to the memory of its output; the base of the
 * copy boxes that CopyReplacer turns into CopyEngTdb.
 */
public class CopyTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    /**
     * Source and sink banks of a copy, by memConstraintsIdx.
     */
    private static final MemBankNames[][] COPY_MEM_BANKS = {
            {MemBankNames.L2, MemBankNames.L1_SDSPC},
            {MemBankNames.L2, MemBankNames.L2},
            {MemBankNames.L2, MemBankNames.L1_SDSPA},
            {MemBankNames.L1_SDSPA, MemBankNames.L2},
            {MemBankNames.L2, MemBankNames.L1_SDSPC_PSUM},
            {MemBankNames.L1_SDSPA, MemBankNames.L1_SDSPA},
            {MemBankNames.L2, MemBankNames.L1_SDSPC_COEFF},
            {MemBankNames.L2, MemBankNames.L1_SDSPA_INPLACE},
            {MemBankNames.L2, MemBankNames.L1_SDSPA_LUT},
            {MemBankNames.L2, MemBankNames.L1_SDSPA_BIAS}};

    public CopyTdb(String tag) {
        super(tag);
    }

    /**
     * A copy between the banks of the given descriptors. The descriptors are copied, so changing
     * the copy's ports leaves the boxes they came from unchanged.
     */
    public CopyTdb(String tag, EtensorDescriptor in, EtensorDescriptor out) {
        super(tag);
        setInPort(inPort, copyOf(in));
        setOutPort(outPort, copyOf(out));
    }

    /**
     * Puts the source and the sink port in the banks of the copy table: 0 L2 to L1_SDSPC, 1 L2 to
     * L2, 2 L2 to L1_SDSPA, 3 L1_SDSPA to L2, 4 L2 to L1_SDSPC_PSUM, 5 L1_SDSPA to L1_SDSPA, 6 L2
     * to L1_SDSPC_COEFF, 7 L2 to L1_SDSPA_INPLACE, 8 L2 to L1_SDSPA_LUT, 9 L2 to L1_SDSPA_BIAS.
     * A port whose descriptor names a bank already (a box of the box graph) keeps it.
     */
    protected void applyCopyMemConstraints(int memConstraintsIdx, String srcPort, String snkPort) {
        TestOptions.getInstance().assertion(memConstraintsIdx >= 0 && memConstraintsIdx < COPY_MEM_BANKS.length,
                getNodeType() + " tag=" + tag + ": unknown memConstraintsIdx " + memConstraintsIdx);
        this.memConstraintsIdx = memConstraintsIdx;
        if (isMemBankUnset(srcPort)) {
            setMemBank(srcPort, COPY_MEM_BANKS[memConstraintsIdx][0]);
        }
        if (isMemBankUnset(snkPort)) {
            setMemBank(snkPort, COPY_MEM_BANKS[memConstraintsIdx][1]);
        }
    }

    private boolean isMemBankUnset(String portName) {
        EtensorDescriptor desc = getPortData(portName);
        return desc != null && (desc.getMant().getMemBankName() == null || desc.getMant().getMemBankName() == MemBankNames.NONE);
    }

    /**
     * True when both boxes have the same type and every port of the other box holds an equal
     * descriptor here.
     */
    public boolean checkEqualPorts(CopyTdb other) {
        if (!nodeType.equals(other.getNodeType())) {
            return false;
        }
        for (Map.Entry<String, EtensorDescriptor> entry : other.getInPortsMap().entrySet()) {
            if (!Objects.equals(getPortData(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, EtensorDescriptor> entry : other.getOutPortsMap().entrySet()) {
            if (!Objects.equals(getPortData(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Params are compared by their text, as uniteSimilarCopies groups them.
     */
    public boolean checkEqualParams(CopyTdb other) {
        return getParams().toString().equals(other.getParams().toString());
    }
}
