/*
 * Describes a box that spreads packed input over SIMD lanes with zero padding. It keeps
 * dim0WithotZp and dim1value, binds in and out, and applies the bank table entry chosen by
 * memConstraintsIdx once both ports are set.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Spreads a packed input over lanes, adding zero padding after dim0WithotZp elements.
 */
public class SimdAddZpTdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";

    private int dim0WithotZp;
    private int dim1value;

    public SimdAddZpTdb(String tag, int dim0WithotZp, int dim1value, EtensorDescriptor in, EtensorDescriptor out,
                        int memConstraintsIdx) {
        super(tag);
        this.dim0WithotZp = dim0WithotZp;
        this.dim1value = dim1value;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx);
    }
}
