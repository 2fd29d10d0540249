package dsp.etdmodel.newdesc;

import dsp.common.Calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An n-dimensional tensor of any element type. Dim 0 is the fastest running index of the flat
 * data, as in the memory layout (axis 0 innermost).
 */
public class TensorGeneral<T> {
    private List<Integer> shape;
    private T[] data;

    public TensorGeneral(List<Integer> shape, T[] data) {
        this.shape = new ArrayList<>(shape);
        this.data = data;
    }

    public List<Integer> getShape() {
        return shape;
    }

    public int getTotalSize() {
        return Calc.vecProduct(shape);
    }

    public T[] getData() {
        return data;
    }

    public List<T> getDataList() {
        return new ArrayList<>(Arrays.asList(data));
    }

    public T getDataElement(int idx) {
        return data[idx];
    }

    private static int[] toIndex(int flatIdx, List<Integer> shape) {
        int[] idx = new int[shape.size()];
        for (int dim = 0; dim < shape.size(); dim++) {
            idx[dim] = flatIdx % shape.get(dim);
            flatIdx /= shape.get(dim);
        }
        return idx;
    }

    private static int toFlat(int[] idx, List<Integer> shape) {
        int flat = 0;
        for (int dim = shape.size() - 1; dim >= 0; dim--) {
            flat = flat * shape.get(dim) + idx[dim];
        }
        return flat;
    }

    /**
     * Reorders the dims: dim i of the result is dim permutation.get(i) of this tensor.
     */
    public TensorGeneral<T> permute(List<Integer> permutation) {
        List<Integer> newShape = Calc.reorder(shape, permutation);
        T[] newData = Arrays.copyOf(data, data.length);
        for (int flat = 0; flat < data.length; flat++) {
            int[] newIdx = toIndex(flat, newShape);
            int[] oldIdx = new int[shape.size()];
            for (int dim = 0; dim < permutation.size(); dim++) {
                oldIdx[permutation.get(dim)] = newIdx[dim];
            }
            newData[flat] = data[toFlat(oldIdx, shape)];
        }
        return new TensorGeneral<>(newShape, newData);
    }

    /**
     * Adds before.get(d) and after.get(d) elements of padValue around each dim d.
     */
    public TensorGeneral<T> padding(List<Integer> before, List<Integer> after, T padValue) {
        List<Integer> newShape = new ArrayList<>();
        for (int dim = 0; dim < shape.size(); dim++) {
            newShape.add(before.get(dim) + shape.get(dim) + after.get(dim));
        }
        int newSize = Calc.vecProduct(newShape);
        T[] newData = Arrays.copyOf(data, newSize);
        for (int flat = 0; flat < newSize; flat++) {
            int[] idx = toIndex(flat, newShape);
            boolean inside = true;
            for (int dim = 0; dim < idx.length && inside; dim++) {
                idx[dim] -= before.get(dim);
                inside = idx[dim] >= 0 && idx[dim] < shape.get(dim);
            }
            newData[flat] = inside ? data[toFlat(idx, shape)] : padValue;
        }
        return new TensorGeneral<>(newShape, newData);
    }

    /**
     * Tiles the tensor repetitions.get(d) times along each dim d.
     */
    public TensorGeneral<T> rep(List<Integer> repetitions) {
        List<Integer> newShape = new ArrayList<>();
        for (int dim = 0; dim < shape.size(); dim++) {
            newShape.add(shape.get(dim) * repetitions.get(dim));
        }
        int newSize = data.length;
        for (int repetition : repetitions) {
            newSize *= repetition;
        }
        T[] newData = Arrays.copyOf(data, newSize);
        for (int flat = 0; flat < newSize; flat++) {
            int[] idx = toIndex(flat, newShape);
            for (int dim = 0; dim < idx.length; dim++) {
                idx[dim] %= shape.get(dim);
            }
            newData[flat] = data[toFlat(idx, shape)];
        }
        return new TensorGeneral<>(newShape, newData);
    }

    /**
     * Splits dim into [size, dimSize / size] in place; the data order is kept, so the new inner
     * dim runs fastest.
     */
    public void splitDim(int dim, int size) {
        int dimSize = shape.get(dim);
        shape.set(dim, size);
        shape.add(dim + 1, dimSize / size);
    }
}
