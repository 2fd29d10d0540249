/*
 * Builds a constant-generator box whose only out port holds a descriptor that pairs a mantissa
 * tensor with an exponent tensor, both in one memory bank. The public constructor fixes the bank
 * to L1_SDSPC and the mantissa width to 8 bits, then records memConstraintsIdx. The protected
 * constructor lets a subclass choose the bank and the width. The constant value, the exponent
 * value, the original size and simdIdx are kept in fields and are not used to build the
 * descriptors.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * Generates a tensor whose elements all hold constValue and whose exponents all hold expValue,
 * in L1_SDSPC. The shapes are vector shapes (the lanes are not a dim of them).
 */
public class ConstGeneratorL1Tdb extends TdBox {
    public static String outPort = "output";

    private List<Integer> mantShape;
    private List<Integer> expShape;
    private int simdIdx;
    private int origSize;
    private int expValue;
    private int constValue;
    private boolean unsigned;

    public ConstGeneratorL1Tdb(String tag, List<Integer> mantShape, List<Integer> expShape, int simdIdx, int origSize,
                               int expValue, int constValue, boolean unsigned, int memConstraintsIdx) {
        this(tag, mantShape, expShape, simdIdx, origSize, expValue, constValue, unsigned, MemBankNames.L1_SDSPC, 8);
        // This is set after delegating because this(...) must be the first statement. The
        // protected constructor never touches memConstraintsIdx.
        this.memConstraintsIdx = memConstraintsIdx;
    }

    protected ConstGeneratorL1Tdb(String tag, List<Integer> mantShape, List<Integer> expShape, int simdIdx,
                                  int origSize, int expValue, int constValue, boolean unsigned, MemBankNames bank,
                                  int nBits) {
        super(tag);
        this.mantShape = mantShape;
        this.expShape = expShape;
        this.simdIdx = simdIdx;
        this.origSize = origSize;
        this.expValue = expValue;
        this.constValue = constValue;
        this.unsigned = unsigned;
        // Lanes per 256-bit vector: 8 bits gives 32 lanes and 16 bits gives 16. An nBits of 0
        // throws ArithmeticException.
        int simd = 256 / nBits;
        TensorDescriptor mant = new TensorDescriptor(new Shape(mantShape), 0, nBits, simd, simdIdx, bank, unsigned);
        // The exponent is always 8 bits and signed, but it uses the mantissa's lane count.
        TensorDescriptor exp = new TensorDescriptor(new Shape(expShape), 0, 8, simd, simdIdx, bank, false);
        mant.setBase(null);
        exp.setBase(null);
        setOutPort(outPort, new EtensorDescriptor(mant, exp));
    }
}
