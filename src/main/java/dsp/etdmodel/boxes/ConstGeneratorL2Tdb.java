package dsp.etdmodel.boxes;

import dsp.common.enums.MemBankNames;

import java.util.List;

/**
 * A constant generator that writes its tensor, of nBits elements, to L2.
 */
public class ConstGeneratorL2Tdb extends ConstGeneratorL1Tdb {
    private int nBits;

    public ConstGeneratorL2Tdb(String tag, List<Integer> mantShape, List<Integer> expShape, int simdIdx, int origSize,
                               int expValue, int constValue, boolean unsigned, int nBits) {
        super(tag, mantShape, expShape, simdIdx, origSize, expValue, constValue, unsigned, MemBankNames.L2, nBits);
        this.nBits = nBits;
    }
}
