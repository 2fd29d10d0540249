package dsp.common;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Describes one tensor (a mantissa or an exponent) in memory: its vector shape (the lanes of a
 * vector are not a dim of it), the memory increment of each dim in vectors, the element width,
 * the lanes per vector (simd), the memory bank and the base vector address (null when not
 * allocated).
 */
public class TensorDescriptor {
    public Shape shape;
    public List<Integer> meminc;
    public int bits;
    public int simd;
    public int simdIdx;
    public MemBankNames memBankName;
    public List<Integer> dataPathDims;
    public Integer base;
    public Boolean unsigned;

    public TensorDescriptor() {
        this(new Shape(), new ArrayList<>(), 8, 32, 0, MemBankNames.NONE, new ArrayList<>(), null);
    }

    public TensorDescriptor(Shape shape, List<Integer> meminc, int bits, int simd, int simdIdx,
                            MemBankNames memBankName, List<Integer> dataPathDims, Integer base) {
        this(shape, meminc, bits, simd, simdIdx, memBankName, dataPathDims, base, false);
    }

    public TensorDescriptor(Shape shape, List<Integer> meminc, int bits, int simd, int simdIdx,
                            MemBankNames memBankName, List<Integer> dataPathDims, Integer base, boolean unsigned) {
        this.shape = new Shape(shape);
        this.meminc = new ArrayList<>(meminc);
        this.bits = bits;
        this.simd = simd;
        this.simdIdx = simdIdx;
        this.memBankName = memBankName;
        this.dataPathDims = new ArrayList<>(dataPathDims);
        this.base = base;
        this.unsigned = unsigned;
    }

    /**
     * A dense descriptor: the increments are the distances of the shape and no dim is a data path.
     */
    public TensorDescriptor(Shape shape, int base, int bits, int simd, int simdIdx, MemBankNames memBankName,
                            boolean unsigned) {
        this(shape, shape.getDimDistances(), bits, simd, simdIdx, memBankName, new ArrayList<>(), base, unsigned);
    }

    public TensorDescriptor(TensorDescriptor other) {
        this(other.shape, other.meminc, other.bits, other.simd, other.simdIdx, other.memBankName,
                other.dataPathDims, other.base, other.unsigned);
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    /**
     * The shape with the lanes of a vector as dim 0.
     */
    public Shape getScalarShape() {
        List<Integer> dims = new ArrayList<>(shape.getDimSizes());
        dims.add(0, simd);
        return new Shape(dims);
    }

    public int getDimSize(int dimIdx) {
        return shape.getDimSizes(dimIdx);
    }

    public List<Integer> getDimSizes(List<Integer> dimIdxs) {
        List<Integer> sizes = new ArrayList<>();
        for (int dimIdx : dimIdxs) {
            sizes.add(shape.getDimSizes(dimIdx));
        }
        return sizes;
    }

    public int getNofDim() {
        return shape.getNumOfDim();
    }

    public List<Integer> getMeminc() {
        return meminc;
    }

    public void setMeminc(List<Integer> meminc) {
        this.meminc = new ArrayList<>(meminc);
    }

    public int getBits() {
        return bits;
    }

    public void setBits(int bits) {
        this.bits = bits;
    }

    public int getSimd() {
        return simd;
    }

    public int getSimdIdx() {
        return simdIdx;
    }

    public void setSimdIdx(int simdIdx) {
        this.simdIdx = simdIdx;
    }

    public MemBankNames getMemBankName() {
        return memBankName;
    }

    public void setMemBankName(MemBankNames memBankName) {
        this.memBankName = memBankName;
    }

    public List<Integer> getDataPathDims() {
        return dataPathDims;
    }

    public void setDataPathDims(List<Integer> dataPathDims) {
        this.dataPathDims = new ArrayList<>(dataPathDims);
    }

    /**
     * The dims that are not data path dims, in ascending order.
     */
    public List<Integer> getNonDataPathDims() {
        List<Integer> dims = new ArrayList<>();
        for (int dimIdx = 0; dimIdx < getNofDim(); dimIdx++) {
            if (!dataPathDims.contains(dimIdx)) {
                dims.add(dimIdx);
            }
        }
        return dims;
    }

    public Integer getBase() {
        return base;
    }

    public void setBase(Integer base) {
        this.base = base;
    }

    public Boolean getUnsigned() {
        return unsigned;
    }

    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
    }

    /**
     * This descriptor with other's dim dimIdx added to its own dim dimIdx, e.g. two [4,8] tensors
     * appended in dim 1 give [4,16].
     */
    public TensorDescriptor append(TensorDescriptor other, int dimIdx) {
        TensorDescriptor result = new TensorDescriptor(this);
        List<Integer> dims = new ArrayList<>(shape.getDimSizes());
        dims.set(dimIdx, dims.get(dimIdx) + other.getDimSize(dimIdx));
        result.setShape(new Shape(dims));
        return result;
    }

    /**
     * The part of dim dimIdx that starts at offset and takes length indices, inc apart. The base
     * moves to the offset and the increment of the dim grows by inc.
     */
    public TensorDescriptor getSlice(int dimIdx, int offset, int inc, int length) {
        TensorDescriptor result = new TensorDescriptor(this);
        List<Integer> dims = new ArrayList<>(shape.getDimSizes());
        dims.set(dimIdx, length);
        result.setShape(new Shape(dims));
        if (dimIdx < meminc.size()) {
            if (base != null) {
                result.setBase(base + offset * meminc.get(dimIdx));
            }
            result.meminc.set(dimIdx, meminc.get(dimIdx) * inc);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TensorDescriptor)) {
            return false;
        }
        TensorDescriptor other = (TensorDescriptor) o;
        return bits == other.bits && simd == other.simd && simdIdx == other.simdIdx && Objects.equals(unsigned, other.unsigned)
                && Objects.equals(shape, other.shape) && Objects.equals(meminc, other.meminc)
                && memBankName == other.memBankName && Objects.equals(dataPathDims, other.dataPathDims)
                && Objects.equals(base, other.base);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, meminc, bits, simd, simdIdx, memBankName, dataPathDims, base, unsigned);
    }

    @Override
    public String toString() {
        return "TensorDescriptor{shape=" + shape + ", meminc=" + meminc + ", bits=" + bits + ", simd=" + simd
                + ", simdIdx=" + simdIdx + ", memBankName=" + memBankName + ", dataPathDims=" + dataPathDims
                + ", base=" + base + ", unsigned=" + unsigned + "}";
    }
}
