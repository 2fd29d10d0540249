package dsp.common;

import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The descriptors of the mantissa and of the exponent of an etensor, with its type.
 */
public class EtensorDescriptor {
    public TensorDescriptor mant;
    public TensorDescriptor exp;
    public EtensorType type;

    public EtensorDescriptor() {
        this(new TensorDescriptor(), new TensorDescriptor(), EtensorType.FLP_VIRTUAL);
    }

    /**
     * Descriptors of the scalar shapes of the port data, dense, with no bank and no address. The
     * lanes fill a 256-bit vector, so 32 lanes give 8-bit elements; exponents have 8 bits at least.
     */
    public EtensorDescriptor(SbData sbData) {
        this(scalarShapeToDesc(sbData.getMant(), 1), scalarShapeToDesc(sbData.getExp(), 8), sbData.getType());
    }

    /**
     * A fixed point etensor: the exponent has no memory.
     */
    public EtensorDescriptor(TensorDescriptor mant) {
        this(mant, new TensorDescriptor(), EtensorType.FXP);
    }

    public EtensorDescriptor(TensorDescriptor mant, TensorDescriptor exp) {
        this(mant, exp, EtensorType.FLP_MEMORY);
    }

    public EtensorDescriptor(TensorDescriptor mant, TensorDescriptor exp, EtensorType type) {
        this.mant = mant;
        this.exp = exp;
        this.type = type;
    }

    public EtensorDescriptor(EtensorDescriptor other) {
        this(new TensorDescriptor(other.mant), new TensorDescriptor(other.exp), other.type);
    }

    private static TensorDescriptor scalarShapeToDesc(Shape scalarShape, int minBits) {
        if (scalarShape.getNumOfDim() == 0) {
            return new TensorDescriptor();
        }
        Shape vecShape = scalarShape.getSubShape(1);
        int simd = scalarShape.getDimSizes(0);
        int bits = Math.max(minBits, 256 / simd);
        return new TensorDescriptor(vecShape, vecShape.getDimDistances(), bits, simd, 0, MemBankNames.NONE,
                new ArrayList<>(), null);
    }

    public TensorDescriptor getMant() {
        return mant;
    }

    public void setMant(TensorDescriptor mant) {
        this.mant = mant;
    }

    public TensorDescriptor getExp() {
        return exp;
    }

    public void setExp(TensorDescriptor exp) {
        this.exp = exp;
    }

    public EtensorType getType() {
        return type;
    }

    public void setType(EtensorType type) {
        this.type = type;
    }

    /**
     * The port data of these descriptors: the scalar shapes and the type.
     */
    public SbData getSbData() {
        return new SbData(mant.getScalarShape(), exp.getScalarShape(), type);
    }

    /**
     * False for FLP_NONE, which stands for a tensor that has no data.
     */
    public boolean isRealEtensor() {
        return type != EtensorType.FLP_NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EtensorDescriptor)) {
            return false;
        }
        EtensorDescriptor other = (EtensorDescriptor) o;
        return Objects.equals(mant, other.mant) && Objects.equals(exp, other.exp) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mant, exp, type);
    }

    @Override
    public String toString() {
        return "EtensorDescriptor{mant=" + mant + ", exp=" + exp + ", type=" + type + "}";
    }
}
