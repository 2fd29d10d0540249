package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * Reduces its input over the dimensions of dimsList by funcName (a sum by default), normalized by
 * normFactor at exponent expNF. The banks follow the generic table of memConstraintsIdx; the
 * tiles of a split reduce read L2 and write L1_SDSPA, and the reduce after them reads L1_SDSPA and
 * writes L2.
 */
public class ReduceSumTdb extends TdBox {
    public static final int MEM_CONSTRAINTS_IN_L1_OUT_L2 = 2;
    public static final int MEM_CONSTRAINTS_IN_L2_OUT_L1 = 4;

    public static String inPort = "input0";
    public static String outPort = "output0";

    private List<Integer> dimsList;
    private boolean keepDims;
    private int expIn;
    private int expOut;
    private int expNF;
    private int normFactor;
    private int nofElementsSum;
    private int nofVectorsSum;
    private String funcName;
    private boolean unsigned;
    private int simdIdx;
    private int simdOrigSize;

    public ReduceSumTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, List<Integer> dimsList,
                        boolean keepDims, int expIn, int expOut, int expNF, int normFactor, int nofElementsSum,
                        int nofVectorsSum, int memConstraintsIdx, String funcName, boolean unsigned, int simdIdx,
                        int simdOrigSize) {
        super(tag);
        this.dimsList = dimsList;
        this.keepDims = keepDims;
        this.expIn = expIn;
        this.expOut = expOut;
        this.expNF = expNF;
        this.normFactor = normFactor;
        this.nofElementsSum = nofElementsSum;
        this.nofVectorsSum = nofVectorsSum;
        this.funcName = funcName;
        this.unsigned = unsigned;
        this.simdIdx = simdIdx;
        this.simdOrigSize = simdOrigSize;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx);
    }
}
