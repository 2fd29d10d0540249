/*
 * Configures a Relu box from its high threshold, alpha, alpha and input shifts, funcName, the is8U
 * flag and shiftMlOut, binding input0 and output0. Unlike the boxes that clear memConstraint, its
 * banks come from the generic table entry picked by memConstraintsIdx.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A Relu (or leaky Relu, by funcName) with its high threshold, alpha and shifts.
 */
public class ReluTdb extends TdBox {
    public static String inPort = "input0";
    public static String outPort = "output0";

    private int reluThHigh;
    private int alpha;
    private int alphaShift;
    private int inputShift;
    private String funcName;
    private boolean is8U;
    private int shiftMlOut;

    public ReluTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int reluThHigh, int alpha,
                   int alphaShift, int inputShift, String funcName, boolean is8U, int shiftMlOut,
                   int memConstraintsIdx) {
        super(tag);
        this.reluThHigh = reluThHigh;
        this.alpha = alpha;
        this.alphaShift = alphaShift;
        this.inputShift = inputShift;
        this.funcName = funcName;
        this.is8U = is8U;
        this.shiftMlOut = shiftMlOut;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // The table entry is applied only after both ports are registered.
        applyMemConstraints(memConstraintsIdx);
    }
}
