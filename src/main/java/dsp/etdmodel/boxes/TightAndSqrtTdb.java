package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * Adds up the partial results of a reduce ("input0", "input1", ...) and applies funcName (a square
 * root) through the LUT. Without expS the output exponent is written to its own port; with expS
 * the output has that fixed exponent. It reads the partial results and the LUT from L1_SDSPA, and
 * writes L2 (memConstraintsIdx 1, the reduce's output) or L1_SDSPA (2, for a FloatToFixTdb after
 * it).
 */
public class TightAndSqrtTdb extends TdBox {
    public static String lutPort = "lut";
    public static String mantOutPort = "outMant";
    public static String expOutPort = "outExp";

    private int expIn;
    private int expNF;
    private String funcName;
    private boolean unsigned;
    private int simdIdx;
    private int simdOrigSize;
    private int nofElementsSum;
    private Integer expS;

    public TightAndSqrtTdb(String tag, List<EtensorDescriptor> inputs, EtensorDescriptor lut, EtensorDescriptor mantOut,
                           int expIn, int expNF, int memConstraintsIdx, String funcName, boolean unsigned, int simdIdx,
                           int simdOrigSize, int nofElementsSum, int expS) {
        this(tag, inputs, lut, mantOut, null, expIn, expNF, memConstraintsIdx, funcName, unsigned, simdIdx,
                simdOrigSize, nofElementsSum);
        this.expS = expS;
    }

    public TightAndSqrtTdb(String tag, List<EtensorDescriptor> inputs, EtensorDescriptor lut, EtensorDescriptor mantOut,
                           EtensorDescriptor expOut, int expIn, int expNF, int memConstraintsIdx, String funcName,
                           boolean unsigned, int simdIdx, int simdOrigSize, int nofElementsSum) {
        super(tag);
        this.expIn = expIn;
        this.expNF = expNF;
        this.funcName = funcName;
        this.unsigned = unsigned;
        this.simdIdx = simdIdx;
        this.simdOrigSize = simdOrigSize;
        this.nofElementsSum = nofElementsSum;
        for (int idx = 0; idx < inputs.size(); idx++) {
            setInPort("input" + idx, inputs.get(idx));
        }
        setInPort(lutPort, lut);
        setOutPort(mantOutPort, mantOut);
        if (expOut != null) {
            setOutPort(expOutPort, expOut);
        }
        applyMemConstraints(memConstraintsIdx == 1 ? 2 : memConstraintsIdx == 2 ? 3 : memConstraintsIdx);
        this.memConstraintsIdx = memConstraintsIdx;
    }
}
