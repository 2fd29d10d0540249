package dsp.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules of the common core that the converters rest on: params, the arithmetic, the tensor
 * operations and the quantization of logic model values.
 */
class CommonCoreTest {

    @Test
    void paramParsesItsStringForms() {
        // gson hands a JSON number 2.0 over as "2.0"
        assertEquals(2, new Param("2.0").getInt());
        assertEquals(List.of(0, 0, 4), new Param("[0, 0, 4]").getIntList());
        assertEquals(List.of(), new Param("[]").getIntList());
        assertEquals(List.of(true, false), Param.setBoolList(List.of(true, false)).getBooleanList());
        assertEquals(new Param(3), new Param("3"));
    }

    @Test
    void calcArithmetic() {
        assertEquals(2, Calc.divCeil(40, 32));
        assertEquals(64, Calc.roundUp(33, 32));
        assertEquals(24, Calc.getPadRequired(40, 32));
        assertEquals(0, Calc.getPadRequired(64, 32));
        // the converters take ceil(log2(ml)) as the exponent of a power of two: log(2^29) / log(2)
        // is 29.000000000000004
        assertEquals(29, (int) Math.ceil(Calc.log2(Math.pow(2, 29))));
        assertEquals(-1, (int) Math.ceil(Calc.log2(0.3)));
        assertEquals(List.of(30, 10, 20), Calc.reorder(List.of(10, 20, 30), List.of(2, 0, 1)));
        assertEquals(List.of(12, 4, 1), Calc.getProdectOfAfterDimsPerDim(List.of(2, 3, 4)));
        assertEquals(1, Calc.getLastLogicDimIdxBiggerThanOne(List.of(1, 5, 1, 1)));
    }

    @Test
    void shapeOperations() {
        assertEquals(Shape.of(4, 2, 3), Shape.permute(Shape.of(2, 3, 4), List.of(2, 0, 1)));
        assertEquals(Shape.of(16, 3, 4, 5), Shape.splitDim(Shape.of(16, 12, 5), 1, 3));
        assertEquals(Shape.of(2, 12), Shape.uniteDimWithPrev(Shape.of(2, 3, 4), 2));
        assertEquals(List.of(1, 2, 6), Shape.of(2, 3, 4).getDimDistances());
    }

    /** Dim 0 runs fastest: element (i0, i1) of a [2, 3] tensor with data 0..5 is i0 + 2 * i1. */
    private static Tensor ramp(int... dims) {
        int[] data = new int[Shape.of(dims).getTotalSize()];
        for (int i = 0; i < data.length; i++) {
            data[i] = i;
        }
        return new Tensor(Shape.of(dims), data, 8);
    }

    @Test
    void tensorOperations() {
        Tensor t = ramp(2, 3);
        Tensor permuted = Tensor.permute(t, List.of(1, 0));
        assertEquals(Shape.of(3, 2), permuted.getShape());
        assertArrayEquals(new int[]{0, 2, 4, 1, 3, 5}, permuted.getData());

        Tensor padded = Tensor.padding(t, 0, 1, 0, 9);
        assertArrayEquals(new int[]{9, 0, 1, 9, 2, 3, 9, 4, 5}, padded.getData());

        Tensor slice = t.getSlice(List.of(new Pattern(1, 1, 1), new Pattern(0, 2, 2)));
        assertArrayEquals(new int[]{1, 5}, slice.getData());

        Tensor cat = Tensor.cat(0, new Tensor(Shape.of(1, 2), new int[]{7, 8}, 8), new Tensor(Shape.of(1, 2), new int[]{9, 10}, 8));
        assertArrayEquals(new int[]{7, 9, 8, 10}, cat.getData());

        // lane l of vector v takes element v * 2 + l of dim 1; the lanes become dim 0
        Tensor simd = Tensor.scalar2simd(ramp(2, 4), List.of(1), List.of(2));
        assertEquals(Shape.of(2, 2, 2), simd.getShape());
        assertArrayEquals(new int[]{0, 2, 1, 3, 4, 6, 5, 7}, simd.getData());
        assertThrows(RuntimeException.class, () -> Tensor.scalar2simd(ramp(2, 3), List.of(1), List.of(2)));
    }

    @Test
    void etensorExponents() {
        Tensor mant = new Tensor(Shape.of(2), new int[]{64, -128}, 8);
        assertArrayEquals(new double[]{1.0, -1.0}, new Etensor(mant, new Tensor(Shape.of(2), new int[]{1, 0}, 8)).getFloatData());
        assertArrayEquals(new double[]{0.5}, new Etensor(new Tensor(Shape.of(1), new int[]{128}, 8, true)).getFloatData());

        // a shared exponent is not padded, one that follows the mantissa is
        Etensor shared = Etensor.getConst(Shape.of(2), 1, 8, Shape.of(1), 3);
        Etensor sharedPadded = Etensor.padding(shared, 0, 0, 2, 0, 5, true);
        assertEquals(Shape.of(4), sharedPadded.getMant().getShape());
        assertEquals(Shape.of(1), sharedPadded.getExp().getShape());
        Etensor following = new Etensor(mant, new Tensor(Shape.of(2), new int[]{1, 2}, 8));
        assertArrayEquals(new int[]{1, 2, 5, 5}, Etensor.padding(following, 0, 0, 2, 0, 5, true).getExp().getData());

        // scalar2simd gives every lane the shared exponent, still shared by the vectors
        Etensor simd = Etensor.scalar2simd(Etensor.getConst(Shape.of(4), 1, 8, Shape.of(1), 3), List.of(0), List.of(2));
        assertEquals(Shape.of(2, 2), simd.getMant().getShape());
        assertEquals(Shape.of(2, 1), simd.getExp().getShape());
        assertArrayEquals(new int[]{3, 3}, simd.getExp().getData());
    }

    @Test
    void flpToIntRoundsAndSaturates() {
        assertEquals(32, TensorFlp.flpToInt(0.25, 1, 8, false));
        assertEquals(127, TensorFlp.flpToInt(1.0, 1, 8, false));
        assertEquals(-128, TensorFlp.flpToInt(-2.0, 1, 8, false));
        assertEquals(128, TensorFlp.flpToInt(0.5, 1, 8, true));
        assertEquals(0, TensorFlp.flpToInt(-0.5, 1, 8, true));

        // one ml per index of the ml axis; the data is in logic order, the last axis fastest
        double[] data = {0.5, 0.5, 0.5, 0.5};
        TensorDescFlp lastAxis = new TensorDescFlp(List.of(2, 2), List.of(1.0, 2.0), 8, 0, -1, 0, 0, 0, 0, false);
        assertArrayEquals(new int[]{64, 32, 64, 32}, new TensorFlp(lastAxis, data).flpToInt(8, false, false, false));
        TensorDescFlp firstAxis = new TensorDescFlp(List.of(2, 2), List.of(1.0, 2.0), 8, 0, 0, 0, 0, 0, 0, false);
        assertArrayEquals(new int[]{64, 64, 32, 32}, new TensorFlp(firstAxis, data).flpToInt(8, false, false, false));
    }

    @Test
    void tensorDescFlpExponentsAndMemInc() {
        TensorDescFlp desc = new TensorDescFlp(List.of(1, 4, 40), List.of(4.0), 8, 0, -1, 0, 0, 0, 0, 0, false,
                List.of(), false, List.of(2, 1, 0), 2, List.of(0, 1, 0), List.of(0, 1, 0));
        int[] exp = desc.getPaddedExp(32);
        assertEquals(64, exp.length);
        assertEquals(2, exp[39]);
        assertEquals(0, exp[40]);
        // physical order C, H, B: 40 8-bit channels fill 2 vectors, H is padded to 6
        assertEquals(2, desc.getMemInc(1));
        assertEquals(12, desc.getMemInc(0));
        TensorDescFlp phy = TensorDescFlp.physicalTransform(desc);
        assertEquals(List.of(40, 6, 1), phy.getShape());
        assertEquals(0, phy.getSimdAxis());
    }
}
