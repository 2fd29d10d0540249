package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * Sums the absolute values or the squares (by funcName) of its input over the dimensions of
 * dimsList, into one partial result per internal edge ("output0", "output1", ...). The partial
 * results are only read by the TightAndSqrtTdb after it, so they go to L1_SDSPA; the input is read
 * from L1_SDSPA after the tiles of a split reduce (memConstraintsIdx 2 or 3) and from L2 otherwise.
 */
public class SumAbsSquaredTdb extends TdBox {
    public static String inPort = "input0";

    private List<Integer> dimsList;
    private boolean keepDims;
    private int expIn;
    private int expOut;
    private int nofElementsSum;
    private int nofVectorsSum;
    private String funcName;
    private boolean unsigned;
    private int simdIdx;
    private int simdOrigSize;

    public SumAbsSquaredTdb(String tag, EtensorDescriptor in, List<EtensorDescriptor> outputs, List<Integer> dimsList,
                            boolean keepDims, int expIn, int expOut, int nofElementsSum, int nofVectorsSum,
                            int memConstraintsIdx, String funcName, boolean unsigned, int simdIdx, int simdOrigSize) {
        super(tag);
        this.dimsList = dimsList;
        this.keepDims = keepDims;
        this.expIn = expIn;
        this.expOut = expOut;
        this.nofElementsSum = nofElementsSum;
        this.nofVectorsSum = nofVectorsSum;
        this.funcName = funcName;
        this.unsigned = unsigned;
        this.simdIdx = simdIdx;
        this.simdOrigSize = simdOrigSize;
        setInPort(inPort, in);
        for (int idx = 0; idx < outputs.size(); idx++) {
            setOutPort("output" + idx, outputs.get(idx));
        }
        applyMemConstraints(memConstraintsIdx == 2 || memConstraintsIdx == 3 ? 3 : 4);
        this.memConstraintsIdx = memConstraintsIdx;
    }
}
