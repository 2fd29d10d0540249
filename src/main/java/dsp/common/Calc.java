/*
 * Static helpers on numbers, Integer and Double lists, primitive arrays and path strings. List and
 * array results are built new, leaving inputs untouched, and element-wise pairs run over the first
 * operand's length. Int division and modulo pass their divisor through the TestOptions assertion
 * first; ceiling, round-up and pad counts are left to MemServices.
 */
package dsp.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import network.parser.general.MemServices;

/**
 * Arithmetic on scalars, vectors (lists and arrays, element by element) and shapes, and path
 * helpers.
 */
public class Calc {

    /**
     * Joins with the platform separator only: ("a", "", "b") gives a//b on Unix.
     */
    public static String fullfile(String... parts) {
        return String.join(File.separator, parts);
    }

    /**
     * The absolute, normalized form of a path, so that two spellings of one directory compare
     * equal.
     */
    public static String getSimplePath(String path) {
        // Resolves against the working directory, then normalize drops "." and "x/.." by text
        // alone, without following links: /a/./b/../c gives /a/c.
        return new File(path).toPath().toAbsolutePath().normalize().toString();
    }

    /**
     * Exact for powers of two, so that ceil and comparisons on the result hold.
     */
    public static double log2(double x) {
        // Only an exact power of two passes, so 8 gives exactly 3; other input falls to the log
        // quotient, which gives -Infinity for 0 and NaN for negatives.
        if (x > 0 && !Double.isInfinite(x) && x == Math.scalb(1.0, Math.getExponent(x))) {
            return Math.getExponent(x);
        }
        return Math.log(x) / Math.log(2);
    }

    public static int trustedDiv(int a, int b) {
        // Int division truncates toward zero: trustedDiv(-7, 2) is -3.
        checkDivisor(b);
        return a / b;
    }

    public static double trustedDiv(double a, double b) {
        checkDivisor(b);
        return a / b;
    }

    public static int trustedFloorMod(int a, int b) {
        checkDivisor(b);
        // floorMod takes the sign of b: (-7, 3) gives 2 where -7 % 3 is -1.
        return Math.floorMod(a, b);
    }

    private static void checkDivisor(double b) {
        TestOptions.getInstance().assertion(b != 0, "division by zero");
    }

    public static int divCeil(int a, int b) {
        return MemServices.ceilDiv(a, b);
    }

    /**
     * a rounded up to a multiple of b.
     */
    public static int roundUp(int a, int b) {
        return MemServices.roundUp(a, b);
    }

    /**
     * The count that pads size up to a multiple of simd: 40 with simd 32 gives 24.
     */
    public static int getPadRequired(int size, int simd) {
        return MemServices.getPadRequired(size, simd);
    }

    public static int arithmeticLeftShift(int value, int shift) {
        // Only the low five bits of shift count, so 33 acts as 1; 1 << 31 is Integer.MIN_VALUE.
        return value << shift;
    }

    public static int arithmeticRightShift(int value, int shift) {
        // The sign bit is copied in, so -5 >> 1 is -3 while -5 / 2 is -2.
        return value >> shift;
    }

    public static double gelu(double x) {
        // The tanh approximation of GELU; gelu(0) is 0.
        return 0.5 * x * (1 + Math.tanh(Math.sqrt(2 / Math.PI) * (x + 0.044715 * Math.pow(x, 3))));
    }

    // ---------- lists ----------

    public static <T> ArrayList<T> getConstList(int size, T value) {
        // nCopies repeats one reference, so a mutable value is shared by every slot; the ArrayList
        // copy makes items settable, as Etensor.padding needs. A negative size throws
        // IllegalArgumentException.
        return new ArrayList<>(Collections.nCopies(size, value));
    }

    /**
     * count values from start by step: (2, 1, 3) gives [2, 3, 4] and (2, -1, 3) gives [2, 1, 0].
     */
    public static ArrayList<Integer> getSeries(int start, int step, int count) {
        ArrayList<Integer> series = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A zero or negative count gives an empty list; the value wraps on int overflow.
            series.add(start + i * step);
        }
        return series;
    }

    public static ArrayList<Integer> getSequencedList(int size) {
        // 4 gives [0, 1, 2, 3].
        return getSeries(0, 1, size);
    }

    public static ArrayList<Integer> getSequenceList(int size) {
        return getSequencedList(size);
    }

    /**
     * Item i of the result is list[order[i]].
     */
    public static <T> ArrayList<T> reorder(List<T> list, List<Integer> order) {
        ArrayList<T> reordered = new ArrayList<>();
        for (Integer idx : order) {
            // Order may skip or repeat indexes: [a, b, c] with [2, 0] gives [c, a]; an index out
            // of range throws IndexOutOfBoundsException.
            reordered.add(list.get(idx));
        }
        return reordered;
    }

    public static <T> ArrayList<T> reverse(List<T> list) {
        ArrayList<T> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        return reversed;
    }

    public static ArrayList<Integer> concatenateInt(List<Integer> first, List<Integer> second) {
        ArrayList<Integer> joined = new ArrayList<>(first);
        joined.addAll(second);
        return joined;
    }

    public static boolean isAllEqualTo(List<Integer> list, int value) {
        // Empty gives true; a null item throws NullPointerException when unboxed.
        return list.stream().allMatch(x -> x == value);
    }

    public static int vecProduct(List<Integer> list) {
        int product = 1;
        for (int x : list) {
            // Empty gives 1; an overflowing product wraps silently.
            product *= x;
        }
        return product;
    }

    public static int vecAcc(List<Integer> list) {
        int sum = 0;
        for (int x : list) {
            sum += x;
        }
        return sum;
    }

    public static int dotProduct(List<Integer> a, List<Integer> b) {
        int sum = 0;
        // Pairs by a's length, so a shorter b throws. With after-dims products it flattens coords:
        // [1, 2, 3] and [12, 4, 1] give 23.
        for (int i = 0; i < a.size(); i++) {
            sum += a.get(i) * b.get(i);
        }
        return sum;
    }

    public static ArrayList<Integer> vecAdd(List<Integer> a, List<Integer> b) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            result.add(a.get(i) + b.get(i));
        }
        return result;
    }

    public static ArrayList<Integer> vecSubtract(List<Integer> a, List<Integer> b) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            result.add(a.get(i) - b.get(i));
        }
        return result;
    }

    public static ArrayList<Integer> vecDivide(List<Integer> a, List<Integer> b) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            // No divisor check here: a zero in b throws ArithmeticException, and quotients
            // truncate toward zero.
            result.add(a.get(i) / b.get(i));
        }
        return result;
    }

    public static ArrayList<Double> vecMul(List<Double> list, double factor) {
        ArrayList<Double> result = new ArrayList<>();
        for (double x : list) {
            result.add(x * factor);
        }
        return result;
    }

    public static double max(List<Double> list) {
        // Collections.max throws NoSuchElementException on an empty list.
        return Collections.max(list);
    }

    /**
     * Products of the dims before each dim: [2, 3, 4] gives [1, 2, 6].
     */
    public static List<Integer> getProdectOfBeforeDimsPerDim(List<Integer> dims) {
        List<Integer> products = new ArrayList<>();
        int product = 1;
        for (int dim : dims) {
            // The product is stored before dim multiplies in, so the first entry is 1 and the full
            // product is never kept.
            products.add(product);
            product *= dim;
        }
        return products;
    }

    /**
     * Products of the dims after each dim: [2, 3, 4] gives [12, 4, 1].
     */
    public static List<Integer> getProdectOfAfterDimsPerDim(List<Integer> dims) {
        // For [2, 3, 4]: reversed [4, 3, 2], before-products [1, 4, 12], reversed back [12, 4, 1].
        List<Integer> products = reverse(getProdectOfBeforeDimsPerDim(reverse(dims)));
        return products;
    }

    /**
     * Index of the last dim larger than one; the last index when every dim is one.
     */
    public static Integer getLastLogicDimIdxBiggerThanOne(List<Integer> shape) {
        // [1, 5, 1] gives 1; the all-ones [1, 1] falls back to 1; an empty shape gives -1.
        for (int idx = shape.size() - 1; idx >= 0; idx--) {
            if (shape.get(idx) > 1) {
                return idx;
            }
        }
        return shape.size() - 1;
    }

    // ---------- arrays ----------

    public static int[] getConstArray(int size, int value) {
        int[] array = new int[size];
        Arrays.fill(array, value);
        return array;
    }

    public static double[] getConstArray(int size, double value) {
        double[] array = new double[size];
        Arrays.fill(array, value);
        return array;
    }

    public static int[] listTarray(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    public static long[] listTarrayLong(List<Long> list) {
        return list.stream().mapToLong(Long::longValue).toArray();
    }

    public static double[] listToarray(List<Double> list) {
        return list.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public static Double[] dblToDbl(double[] array) {
        return Arrays.stream(array).boxed().toArray(Double[]::new);
    }

    public static int max(int[] array) {
        // An empty array makes getAsInt throw NoSuchElementException; min does the same.
        return Arrays.stream(array).max().getAsInt();
    }

    public static int min(int[] array) {
        return Arrays.stream(array).min().getAsInt();
    }

    public static int[] vecAdd(int[] a, int b) {
        return Arrays.stream(a).map(x -> x + b).toArray();
    }

    public static double[] vecAdd(double[] a, double b) {
        return Arrays.stream(a).map(x -> x + b).toArray();
    }

    public static long[] vecAdd(long[] a, long[] b) {
        // The two-array forms here size the result by a and index b alike, so a shorter b throws
        // ArrayIndexOutOfBoundsException.
        long[] result = new long[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] + b[i];
        }
        return result;
    }

    public static int[] vecSubtract(int[] a, int b) {
        // Adding -b equals subtracting b even for Integer.MIN_VALUE, as both wrap modulo 2^32.
        return vecAdd(a, -b);
    }

    public static int[] vecSubtract(int a, int[] b) {
        // Each result is a minus an item: 10 and [1, 4] give [9, 6].
        return Arrays.stream(b).map(x -> a - x).toArray();
    }

    public static int[] vecSubtract(int[] a, int[] b) {
        int[] result = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] - b[i];
        }
        return result;
    }

    public static int[] vecMax(int[] a, int[] b) {
        int[] result = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            // [1, 5] and [3, 2] give [3, 5]; vecMin gives [1, 2].
            result[i] = Math.max(a[i], b[i]);
        }
        return result;
    }

    public static int[] vecMin(int[] a, int[] b) {
        int[] result = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = Math.min(a[i], b[i]);
        }
        return result;
    }
}
