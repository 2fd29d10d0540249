package dsp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The dimension sizes of a tensor. Dim 0 is the innermost (fastest running) dim, so the distance
 * of a dim is the product of the sizes of the dims before it.
 */
public class Shape {
    private List<Integer> dimSizes;

    public Shape() {
        this.dimSizes = new ArrayList<>();
    }

    public Shape(List<Integer> dimSizes) {
        this.dimSizes = new ArrayList<>(dimSizes);
    }

    public Shape(int[] dimSizes) {
        this();
        for (int dimSize : dimSizes) {
            this.dimSizes.add(dimSize);
        }
    }

    public Shape(Shape other) {
        this(other.dimSizes);
    }

    public static Shape of(int... dimSizes) {
        return new Shape(dimSizes);
    }

    /**
     * A shape of nofDims dims, each of size val.
     */
    public static Shape getConst(int nofDims, int val) {
        return new Shape(Collections.nCopies(nofDims, val));
    }

    /**
     * A shape of nofDims dims of size 1.
     */
    public static Shape getConstShape(int nofDims) {
        return getConst(nofDims, 1);
    }

    /**
     * Places values[i] at dim indexList[i]; for example index list [0,1,2] and values 32, 1, 8
     * give [32,1,8].
     */
    public static Shape setByIndexList(List<Integer> indexList, Integer... values) {
        return setByIndexList(indexList, Arrays.asList(values));
    }

    public static Shape setByIndexList(List<Integer> indexList, List<Integer> values) {
        Integer[] dims = new Integer[values.size()];
        for (int i = 0; i < values.size(); i++) {
            dims[indexList.get(i)] = values.get(i);
        }
        return new Shape(Arrays.asList(dims));
    }

    public List<Integer> getDimSizes() {
        return dimSizes;
    }

    public int getDimSizes(int dimIdx) {
        return dimSizes.get(dimIdx);
    }

    public int[] getDimSizesArray() {
        return Calc.listTarray(dimSizes);
    }

    public int getNumOfDim() {
        return dimSizes.size();
    }

    public int getTotalSize() {
        return Calc.vecProduct(dimSizes);
    }

    /**
     * The step of each dim in a dense layout with dim 0 innermost; [2,3,4] gives [1,2,6].
     */
    public List<Integer> getDimDistances() {
        return Calc.getProdectOfBeforeDimsPerDim(dimSizes);
    }

    /**
     * The dims from startDim to the last one.
     */
    public Shape getSubShape(int startDim) {
        return getSubShape(startDim, dimSizes.size());
    }

    /**
     * The dims from startDim up to, not including, endDim.
     */
    public Shape getSubShape(int startDim, int endDim) {
        return new Shape(dimSizes.subList(startDim, endDim));
    }

    /**
     * Splits dim into newDimSizeLeft followed by size / newDimSizeLeft; [16,12,5] with dim 1 and 3
     * gives [16,3,4,5].
     */
    public static Shape splitDim(Shape shape, int dim, int newDimSizeLeft) {
        List<Integer> dims = new ArrayList<>(shape.dimSizes);
        int dimSize = dims.get(dim);
        dims.set(dim, newDimSizeLeft);
        dims.add(dim + 1, dimSize / newDimSizeLeft);
        return new Shape(dims);
    }

    /**
     * Merges dim into the dim before it; [2,3,4] with dim 2 gives [2,12].
     */
    public static Shape uniteDimWithPrev(Shape shape, int dim) {
        List<Integer> dims = new ArrayList<>(shape.dimSizes);
        dims.set(dim - 1, dims.get(dim - 1) * dims.get(dim));
        dims.remove(dim);
        return new Shape(dims);
    }

    /**
     * Merges dim with the dim after it; [2,3,4] with dim 0 gives [6,4].
     */
    public static Shape uniteDimWithNext(Shape shape, int dim) {
        return uniteDimWithPrev(shape, dim + 1);
    }

    /**
     * Dim i of the result is dim order[i] of the shape.
     */
    public static Shape permute(Shape shape, List<Integer> order) {
        List<Integer> dims = new ArrayList<>();
        for (int dim : order) {
            dims.add(shape.dimSizes.get(dim));
        }
        return new Shape(dims);
    }

    /**
     * Divides the dims one by one; [4,6] by [4,1] gives [1,6].
     */
    public static Shape div(Shape numerator, Shape denominator) {
        List<Integer> dims = new ArrayList<>();
        for (int i = 0; i < numerator.getNumOfDim(); i++) {
            dims.add(numerator.getDimSizes(i) / denominator.getDimSizes(i));
        }
        return new Shape(dims);
    }

    /**
     * The broadcast shape of two shapes, aligned at their last dims: each dim is the larger of the
     * two, and a dim missing in the shorter shape counts as 1.
     */
    public static Shape CalcCommonOutShape(Shape shape0, Shape shape1) {
        int nofDims = Math.max(shape0.getNumOfDim(), shape1.getNumOfDim());
        List<Integer> dims = new ArrayList<>();
        for (int i = 0; i < nofDims; i++) {
            int idx0 = i - (nofDims - shape0.getNumOfDim());
            int idx1 = i - (nofDims - shape1.getNumOfDim());
            int dim0 = idx0 >= 0 ? shape0.getDimSizes(idx0) : 1;
            int dim1 = idx1 >= 0 ? shape1.getDimSizes(idx1) : 1;
            dims.add(Math.max(dim0, dim1));
        }
        return new Shape(dims);
    }

    /**
     * True when the shapes have the same rank and no dim of this shape is smaller.
     */
    public boolean isGreaterOrEqualThan(Shape other) {
        if (getNumOfDim() != other.getNumOfDim()) {
            return false;
        }
        for (int i = 0; i < getNumOfDim(); i++) {
            if (getDimSizes(i) < other.getDimSizes(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqual(Shape other) {
        return other != null && dimSizes.equals(other.dimSizes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Shape && isEqual((Shape) other);
    }

    @Override
    public int hashCode() {
        return dimSizes.hashCode();
    }

    @Override
    public String toString() {
        return dimSizes.toString();
    }
}
