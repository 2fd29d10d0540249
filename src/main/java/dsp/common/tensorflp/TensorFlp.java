package dsp.common.tensorflp;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.enums.TensorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A const of the logic model: its descriptor and its real values, in logic order (the last axis
 * runs fastest).
 */
public class TensorFlp {
    private TensorDescFlp desc;
    private double[] data;

    public TensorFlp() {
        this(new TensorDescFlp(), new double[0]);
    }

    public TensorFlp(TensorDescFlp desc, double[] data) {
        this.desc = desc;
        this.data = data;
    }

    public TensorFlp(TensorFlp other) {
        this(new TensorDescFlp(other.desc), other.data.clone());
    }

    public TensorDescFlp getDesc() {
        return desc;
    }

    public double[] getData() {
        return data;
    }

    public List<Integer> getShape() {
        return desc.getShape();
    }

    public List<Double> getMl() {
        return desc.getMl();
    }

    public void setMl(List<Double> ml) {
        desc.setMl(ml);
    }

    /**
     * The value at the given logic indices.
     */
    public double getElement(List<Integer> indices) {
        int idx = 0;
        for (int axis = 0; axis < indices.size(); axis++) {
            idx = idx * getShape().get(axis) + indices.get(axis);
        }
        return data[idx];
    }

    public int getNBits() {
        return desc.getNBits();
    }

    public void setNBits(int nBits) {
        desc.setNBits(nBits);
    }

    public boolean getUnsigned() {
        return desc.getUnsigned();
    }

    public int getFixedMlAxis() {
        return desc.getFixedMlAxis();
    }

    public int getTotalSize() {
        return data.length;
    }

    public static int flpToInt(double value, double ml, int nBits, boolean unsigned) {
        return flpToInt(value, ml, nBits, unsigned, false);
    }

    /**
     * The mantissa of value under ml: round(value / ml * 2^(nBits-1)) (2^nBits when unsigned),
     * saturated to the range of nBits. With checkQuantization, a value that is not a whole
     * mantissa of ml is reported.
     */
    public static int flpToInt(double value, double ml, int nBits, boolean unsigned, boolean checkQuantization) {
        double fullScale = Math.pow(2, unsigned ? nBits : nBits - 1);
        double scaled = value / ml * fullScale;
        long mant = Math.round(scaled);
        if (checkQuantization && Math.abs(scaled - mant) > 1e-3) {
            TestOptions.getInstance().logger.warn("value " + value + " is not quantized with ml " + ml + " in "
                    + nBits + " bits");
        }
        long min = unsigned ? 0 : (long) -fullScale;
        long max = (long) fullScale - 1;
        return (int) Math.min(Math.max(mant, min), max);
    }

    /**
     * The mantissas of data under a single ml. With recurrent values, each mantissa is the index of
     * the recurrent value nearest to the element.
     */
    public int[] flpToInt(double[] data, double ml, int nBits, boolean unsigned, boolean checkQuantization,
                          boolean recurrent) {
        int[] mants = new int[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            mants[idx] = recurrent ? recurrentIndex(data[idx] / ml)
                    : flpToInt(data[idx], ml, nBits, unsigned, checkQuantization);
        }
        return mants;
    }

    /**
     * The mantissas of the data, each element under its own ml.
     */
    public int[] flpToInt(int nBits, boolean unsigned, boolean recurrent, boolean checkQuantization) {
        int[] mants = new int[data.length];
        for (int idx = 0; idx < data.length; idx++) {
            double ml = desc.getMl(desc.getMlArrayIndex(idx));
            mants[idx] = recurrent ? recurrentIndex(data[idx] / ml)
                    : flpToInt(data[idx], ml, nBits, unsigned, checkQuantization);
        }
        return mants;
    }

    private int recurrentIndex(double normalizedValue) {
        List<Double> values = desc.getRecurrentValues();
        int nearest = 0;
        for (int idx = 1; idx < values.size(); idx++) {
            if (Math.abs(values.get(idx) - normalizedValue) < Math.abs(values.get(nearest) - normalizedValue)) {
                nearest = idx;
            }
        }
        return nearest;
    }

    /**
     * The values that start at offset and take length indices, inc apart, along each axis.
     */
    public static double[] getSliceData(TensorFlp tensor, List<Integer> offset, List<Integer> inc,
                                        List<Integer> length) {
        List<Integer> shape = tensor.getShape();
        double[] slice = new double[Calc.vecProduct(length)];
        for (int idx = 0; idx < slice.length; idx++) {
            int srcIdx = 0;
            int rest = idx;
            int distance = 1;
            for (int axis = shape.size() - 1; axis >= 0; axis--) {
                int coord = rest % length.get(axis);
                rest /= length.get(axis);
                srcIdx += (offset.get(axis) + coord * inc.get(axis)) * distance;
                distance *= shape.get(axis);
            }
            slice[idx] = tensor.data[srcIdx];
        }
        return slice;
    }

    /**
     * The values of a tensor in logic order after a permutation of its axes: axis i of the result
     * is axis order[i] of shape.
     */
    static <T> List<T> permuteData(List<T> values, List<Integer> shape, List<Integer> order) {
        List<Integer> newShape = Calc.reorder(shape, order);
        List<T> permuted = new ArrayList<>();
        int[] coords = new int[shape.size()];
        for (int idx = 0; idx < values.size(); idx++) {
            int rest = idx;
            for (int axis = newShape.size() - 1; axis >= 0; axis--) {
                coords[order.get(axis)] = rest % newShape.get(axis);
                rest /= newShape.get(axis);
            }
            int srcIdx = 0;
            for (int axis = 0; axis < shape.size(); axis++) {
                srcIdx = srcIdx * shape.get(axis) + coords[axis];
            }
            permuted.add(values.get(srcIdx));
        }
        return permuted;
    }

    /**
     * The const under another layout, its values permuted with the axes (see
     * TensorDescFlp.changeTensorDescLayout).
     */
    public static TensorFlp changeLayout(TensorFlp tensor, List<Integer> order, TensorLayout tensorLayout) {
        TensorDescFlp newDesc = TensorDescFlp.changeTensorDescLayout(tensor.desc, tensorLayout, order);
        List<Double> values = new ArrayList<>();
        for (double value : tensor.data) {
            values.add(value);
        }
        List<Double> permuted = permuteData(values, tensor.getShape(), order);
        return new TensorFlp(newDesc, permuted.stream().mapToDouble(Double::doubleValue).toArray());
    }
}
