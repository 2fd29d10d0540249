package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Promotes its input to the next wider element (doubling dimension doubleDimIdx), optionally as a
 * shift value, and moves the exponent by deltaExp. The banks follow the generic table of
 * memConstraintsIdx, except that 1 (the promote that feeds a TopK box) reads L2 and writes
 * L1_SDSPA; with 0, an output that names no bank yet (a box of the shape box graph) puts both ports
 * in L1_SDSPA.
 */
public class PromoteShiftTdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";

    private boolean shiftFlag;
    private int doubleDimIdx;
    private Integer deltaExp;

    public PromoteShiftTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, boolean shiftFlag,
                           int doubleDimIdx, Integer deltaExp, int memConstraintsIdx) {
        super(tag);
        this.shiftFlag = shiftFlag;
        this.doubleDimIdx = doubleDimIdx;
        this.deltaExp = deltaExp;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx == 0 && !hasBank(out.getMant()) ? 3
                : memConstraintsIdx == 1 ? 4 : memConstraintsIdx);
        this.memConstraintsIdx = memConstraintsIdx;
    }
}
