package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Converts its floating input to fixed point with the shift tensor and exponent expS. It reads
 * L1_SDSPA, where the TightAndSqrtTdb before it writes, and writes L1_SDSPA for a tile of a split
 * reduce (memConstraintsIdx 3 or 4) and L2 otherwise.
 */
public class FloatToFixTdb extends TdBox {
    public static String inPort = "in";
    public static String shiftPort = "shift";
    public static String outPort = "out";

    private int expS;

    public FloatToFixTdb(String tag, EtensorDescriptor in, EtensorDescriptor shift, EtensorDescriptor out, int expS,
                         int memConstraintsIdx) {
        super(tag);
        this.expS = expS;
        setInPort(inPort, in);
        setInPort(shiftPort, shift);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx == 3 || memConstraintsIdx == 4 ? 3 : 2);
        this.memConstraintsIdx = memConstraintsIdx;
    }
}
