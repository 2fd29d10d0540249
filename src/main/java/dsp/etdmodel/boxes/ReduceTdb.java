/*
 * Adds a lut in port to the reduce box. The parent constructor runs applyMemConstraints first, so
 * the isMemConstraint check below sees the outcome of that table entry.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

import java.util.List;

/**
 * A reduce whose function needs a LUT. A LUT of a box with constraints is in L1_SDSPA.
 */
public class ReduceTdb extends ReduceSumTdb {
    public static String lutPort = "lut";

    public ReduceTdb(String tag, EtensorDescriptor in, EtensorDescriptor lut, EtensorDescriptor out,
                     List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int expNF, int normFactor,
                     int nofElementsSum, int nofVectorsSum, int memConstraintsIdx, String funcName, boolean unsigned,
                     int simdIdx, int simdOrigSize) {
        super(tag, in, out, dimsList, keepDims, expIn, expOut, expNF, normFactor, nofElementsSum, nofVectorsSum,
                memConstraintsIdx, funcName, unsigned, simdIdx, simdOrigSize);
        setInPortIfReal(lutPort, lut);
        // Only a box left with constraints pins its LUT to L1_SDSPA; otherwise the LUT bank is not
        // set here.
        if (isMemConstraint()) {
            setMemBank(lutPort, MemBankNames.L1_SDSPA);
        }
    }
}
