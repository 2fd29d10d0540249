package dsp.common;

import dsp.common.enums.EtensorType;

/**
 * The data on a ShapeBox port: the scalar shapes (lanes in dim 0) of the mantissa and of the
 * exponent, and the etensor type.
 */
public class SbData {
    public Shape mant;
    public Shape exp;
    public EtensorType type;

    /**
     * An empty port: both shapes have no dims.
     */
    public SbData() {
        this(new Shape(), new Shape());
    }

    /**
     * An empty port of the given type.
     */
    public SbData(EtensorType type) {
        this(new Shape(), new Shape(), type);
    }

    /**
     * A fixed point tensor: the exponent is a single element of the same rank.
     */
    public SbData(Shape mant) {
        this(mant, Shape.getConstShape(mant.getNumOfDim()), EtensorType.FXP);
    }

    public SbData(Shape mant, Shape exp) {
        this(mant, exp, EtensorType.FLP_VIRTUAL);
    }

    public SbData(Shape mant, Shape exp, EtensorType type) {
        this.mant = mant;
        this.exp = exp;
        this.type = type;
    }

    public SbData(SbData other) {
        this(new Shape(other.mant), new Shape(other.exp), other.type);
    }

    public Shape getMant() {
        return mant;
    }

    public void setMant(Shape mant) {
        this.mant = mant;
    }

    public Shape getExp() {
        return exp;
    }

    public void setExp(Shape exp) {
        this.exp = exp;
    }

    public EtensorType getType() {
        return type;
    }

    /**
     * The size of dim dimIdx of the mantissa.
     */
    public int getDimSizes(int dimIdx) {
        return mant.getDimSizes(dimIdx);
    }

    public int getNofDim() {
        return mant.getNumOfDim();
    }

    public boolean isEmpty() {
        return mant.getNumOfDim() == 0;
    }

    public boolean isEqual(SbData other) {
        return other != null && mant.isEqual(other.mant) && exp.isEqual(other.exp) && type == other.type;
    }
}
