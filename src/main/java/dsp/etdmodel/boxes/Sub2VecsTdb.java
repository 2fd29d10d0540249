/*
 * Defines a two-input subtraction box: in0 and in1 each carry their own shift, shift0 and shift1,
 * and the result goes to out. The bank table entry chosen by memConstraintsIdx is applied after
 * all three ports are registered.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Subtracts its second input from its first, each shifted by its own shift.
 */
public class Sub2VecsTdb extends TdBox {
    public static String inPort0 = "in0";
    public static String inPort1 = "in1";
    public static String outPort = "out";

    private int shift0;
    private int shift1;

    public Sub2VecsTdb(String tag, int shift0, int shift1, EtensorDescriptor in0, EtensorDescriptor in1,
                       EtensorDescriptor out, int memConstraintsIdx) {
        super(tag);
        this.shift0 = shift0;
        this.shift1 = shift1;
        setInPort(inPort0, in0);
        setInPort(inPort1, in1);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx);
    }
}
