package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Quantizes its input to half the element width along dimension dimIdx, moving the exponent by
 * deltaExp; mode 3 gives an unsigned output under the Relu threshold. It reads L1_SDSPA and
 * writes L2 (memConstraintsIdx 0) or L1_SDSPA (1), unless its output names a bank already.
 */
public class Vquant2to1Tdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";

    private int mode;
    private int dimIdx;
    private int deltaExp;
    private int reluThHigh;

    public Vquant2to1Tdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx, int mode,
                         int dimIdx, int deltaExp, int reluThHigh) {
        super(tag);
        this.mode = mode;
        this.dimIdx = dimIdx;
        this.deltaExp = deltaExp;
        this.reluThHigh = reluThHigh;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // A box of the box graph names the banks it was allocated in already: they are kept.
        applyMemConstraints(hasBank(out.getMant()) ? 0 : memConstraintsIdx == 1 ? 3 : 2);
        this.memConstraintsIdx = memConstraintsIdx;
    }
}
