/*
 * Builds a shift box from an input, a shift tensor and an output, keeps the extraShift Integer
 * (which may be null), and fixes its banks with table entry 3.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Shifts its input by the shift tensor plus extraShift, all in L1_SDSPA.
 */
public class ShiftTdb extends TdBox {
    public static String inPort = "in";
    public static String shiftPort = "shift";
    public static String outPort = "out";

    private Integer extraShift;

    public ShiftTdb(String tag, EtensorDescriptor in, EtensorDescriptor shift, EtensorDescriptor out,
                    Integer extraShift) {
        super(tag);
        this.extraShift = extraShift;
        setInPort(inPort, in);
        setInPort(shiftPort, shift);
        setOutPort(outPort, out);
        applyMemConstraints(3);
        // This is set after the table is applied, so the banks come from entry 3 while the
        // recorded index reads 0.
        memConstraintsIdx = 0;
    }
}
