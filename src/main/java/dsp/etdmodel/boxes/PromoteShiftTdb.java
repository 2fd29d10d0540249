package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Promotes its input to the next wider element (doubling dimension doubleDimIdx), optionally as a
 * shift value, and moves the exponent by deltaExp.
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
        applyMemConstraints(memConstraintsIdx);
    }
}
