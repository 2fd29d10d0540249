package dsp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A mantissa tensor with its exponent tensor. The exponent has the rank of the mantissa; each of
 * its dims is either the mantissa's size or 1 (one exponent shared along that dim). The value of
 * an element is mant * 2^exp / 2^(nofBits-1), or / 2^nofBits when unsigned.
 */
public class Etensor {
    private Tensor mant;
    private Tensor exp;

    /**
     * An empty etensor, the start of a concatenation.
     */
    public Etensor() {
        this(new Tensor(), new Tensor());
    }

    public Etensor(Tensor mant, Tensor exp) {
        this.mant = mant;
        this.exp = exp;
    }

    /**
     * A single exponent of 0 for the whole mantissa.
     */
    public Etensor(Tensor mant) {
        this(mant, new Tensor(Shape.getConstShape(mant.getNofDim()), new int[]{0}, Math.max(8, mant.getNofBits())));
    }

    public Etensor(Etensor other) {
        this(new Tensor(other.mant), new Tensor(other.exp));
    }

    public Tensor getMant() {
        return mant;
    }

    public Tensor getExp() {
        return exp;
    }

    public int getNofDim() {
        return mant.getNofDim();
    }

    public int getSize() {
        return mant.getTotalSize();
    }

    private boolean isEmpty() {
        return mant.getNofDim() == 0;
    }

    /**
     * True when the exponent follows the mantissa along dim (it is not shared along it).
     */
    private boolean expFollows(int dim) {
        return exp.getDimSize(dim) == mant.getDimSize(dim);
    }

    /**
     * The real value of each mantissa element.
     */
    public double[] getFloatData() {
        List<Integer> mantDims = mant.getShape().getDimSizes();
        List<Integer> expDims = exp.getShape().getDimSizes();
        double scale = Math.pow(2, mant.getNofBits() - (mant.isUnsigned() ? 0 : 1));
        double[] floatData = new double[mant.getTotalSize()];
        for (int idx = 0; idx < floatData.length; idx++) {
            int[] coords = Tensor.toCoords(idx, mantDims);
            for (int d = 0; d < coords.length; d++) {
                coords[d] %= expDims.get(d);
            }
            int expVal = exp.getDataElement(Tensor.toIndex(coords, expDims));
            floatData[idx] = mant.getDataElement(idx) * Math.pow(2, expVal) / scale;
        }
        return floatData;
    }

    public static Etensor getConst(Shape mantShape, int mantVal, int nofBits, Shape expShape, int expVal) {
        return new Etensor(Tensor.getConst(mantShape, mantVal, nofBits),
                Tensor.getConst(expShape, expVal, Math.max(8, nofBits)));
    }

    public static Etensor reshape(Etensor in, Shape mantShape, Shape expShape) {
        return new Etensor(Tensor.reshape(in.mant, mantShape), Tensor.reshape(in.exp, expShape));
    }

    public static Etensor permute(Etensor in, List<Integer> order) {
        return new Etensor(Tensor.permute(in.mant, order), Tensor.permute(in.exp, order));
    }

    /**
     * Pads dim of the mantissa with mantPadValue; the exponent is padded with expPadValue only when
     * padExp is set and it follows the mantissa along dim.
     */
    public static Etensor padding(Etensor in, int dim, int padBefore, int padAfter, int mantPadValue, int expPadValue,
                                  boolean padExp) {
        List<Integer> before = Calc.getConstList(in.getNofDim(), 0);
        List<Integer> after = Calc.getConstList(in.getNofDim(), 0);
        before.set(dim, padBefore);
        after.set(dim, padAfter);
        List<Boolean> padExpFlags = Calc.getConstList(in.getNofDim(), false);
        padExpFlags.set(dim, padExp);
        return padding(in, before, after, mantPadValue, expPadValue, padExpFlags);
    }

    public static Etensor padding(Etensor in, List<Integer> padBefore, List<Integer> padAfter, int mantPadValue,
                                  int expPadValue, List<Boolean> padExpFlags) {
        Tensor mant = Tensor.padding(in.mant, padBefore, padAfter, mantPadValue);
        List<Integer> expBefore = Calc.getConstList(in.getNofDim(), 0);
        List<Integer> expAfter = Calc.getConstList(in.getNofDim(), 0);
        for (int d = 0; d < in.getNofDim(); d++) {
            if (padExpFlags.get(d) && in.expFollows(d)) {
                expBefore.set(d, padBefore.get(d));
                expAfter.set(d, padAfter.get(d));
            }
        }
        Tensor exp = Tensor.padding(in.exp, expBefore, expAfter, expPadValue);
        return new Etensor(mant, exp);
    }

    /**
     * Repeats the exponent along dim up to the size of the mantissa.
     */
    public static Etensor repeatExp(Etensor in, int dim) {
        List<Integer> repDims = Calc.getConstList(in.getNofDim(), 1);
        repDims.set(dim, in.mant.getDimSize(dim) / in.exp.getDimSize(dim));
        return new Etensor(in.mant, Tensor.rep(in.exp, new Shape(repDims)));
    }

    private List<Pattern> expPatterns(List<Pattern> mantPatterns) {
        List<Pattern> patterns = new ArrayList<>();
        for (int d = 0; d < mantPatterns.size(); d++) {
            patterns.add(expFollows(d) ? mantPatterns.get(d) : new Pattern(0, 1, exp.getDimSize(d)));
        }
        return patterns;
    }

    /**
     * The elements that the patterns (one a dim) select, with their exponents.
     */
    public Etensor getSlice(List<Pattern> patterns) {
        return new Etensor(mant.getSlice(patterns), exp.getSlice(expPatterns(patterns)));
    }

    public Etensor getSlice(int dim, int offset, int inc, int length) {
        return getSlice(Tensor.fullPatterns(mant.getShape(), dim, offset, inc, length));
    }

    /**
     * Concatenates along dim. An empty first etensor gives the second. The exponents are
     * concatenated when catExp is set and they follow the mantissas along dim; otherwise the
     * first exponent is kept.
     */
    public static Etensor cat(int dim, Etensor first, Etensor second, boolean catExp) {
        if (first.isEmpty()) {
            return new Etensor(second);
        }
        Tensor mant = Tensor.cat(dim, first.mant, second.mant);
        Tensor exp = first.exp;
        if (catExp && first.expFollows(dim) && second.expFollows(dim)) {
            exp = Tensor.cat(dim, first.exp, second.exp);
        }
        return new Etensor(mant, exp);
    }

    public static Etensor cat(int dim, List<Etensor> etensors, boolean catExp) {
        Etensor result = new Etensor();
        for (Etensor etensor : etensors) {
            result = cat(dim, result, etensor, catExp);
        }
        return result;
    }

    /**
     * Splits dim into nofSplits equal parts, in order.
     */
    public static List<Etensor> split(Etensor in, int dim, int nofSplits) {
        int partSize = in.mant.getDimSize(dim) / nofSplits;
        List<Etensor> parts = new ArrayList<>();
        for (int part = 0; part < nofSplits; part++) {
            parts.add(in.getSlice(dim, part * partSize, 1, partSize));
        }
        return parts;
    }

    /**
     * Splits dim into newDimSizeLeft followed by size / newDimSizeLeft. A shared exponent dim
     * becomes [1, its size].
     */
    public static Etensor splitDim(Etensor in, int dim, int newDimSizeLeft) {
        Shape mantShape = Shape.splitDim(in.mant.getShape(), dim, newDimSizeLeft);
        Shape expShape = Shape.splitDim(in.exp.getShape(), dim, in.expFollows(dim) ? newDimSizeLeft : 1);
        return reshape(in, mantShape, expShape);
    }

    /**
     * Merges dim with the dim after it.
     */
    public static Etensor uniteDim(Etensor in, int dim) {
        return uniteDims(in, dim, dim + 1);
    }

    /**
     * Merges the dims firstDim to lastDim into one.
     */
    public static Etensor uniteDims(Etensor in, int firstDim, int lastDim) {
        boolean allShared = true;
        for (int dim = firstDim; dim <= lastDim; dim++) {
            allShared &= in.exp.getDimSize(dim) == 1;
        }
        if (!allShared) {
            for (int dim = firstDim; dim <= lastDim; dim++) {
                if (!in.expFollows(dim)) {
                    in = repeatExp(in, dim);
                }
            }
        }
        Shape mantShape = in.mant.getShape();
        Shape expShape = in.exp.getShape();
        for (int dim = lastDim; dim > firstDim; dim--) {
            mantShape = Shape.uniteDimWithPrev(mantShape, dim);
            expShape = Shape.uniteDimWithPrev(expShape, dim);
        }
        return reshape(in, mantShape, expShape);
    }

    /**
     * Moves the lanes of a vector (256 bits of mantissa elements) out of simdIdx into a new dim 0.
     * A shared exponent is repeated to every lane.
     */
    public static Etensor scalar2simd(Etensor in, int simdIdx) {
        return scalar2simd(in, Arrays.asList(simdIdx), Arrays.asList(256 / in.mant.getNofBits()));
    }

    /**
     * As Tensor.scalar2simd, for the mantissa and the exponent.
     */
    public static Etensor scalar2simd(Etensor in, List<Integer> simdIdxs, List<Integer> simdSizes) {
        List<Integer> repDims = Calc.getConstList(in.getNofDim(), 1);
        for (int k = 0; k < simdIdxs.size(); k++) {
            if (!in.expFollows(simdIdxs.get(k))) {
                repDims.set(simdIdxs.get(k), simdSizes.get(k));
            }
        }
        Tensor exp = Tensor.rep(in.exp, new Shape(repDims));
        return new Etensor(Tensor.scalar2simd(in.mant, simdIdxs, simdSizes),
                Tensor.scalar2simd(exp, simdIdxs, simdSizes));
    }
}
