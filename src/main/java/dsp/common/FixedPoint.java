package dsp.common;

/**
 * Fixed-point conversion: a value of max level ml in nofBits bits is value / ml scaled to the
 * full range (2^(nofBits-1) signed, 2^nofBits unsigned), rounded and saturated.
 */
public class FixedPoint {

    public static int float2fxp(double value, double ml, int nofBits, boolean unsigned) {
        double scale = getScale(ml, nofBits, unsigned);
        long minVal = unsigned ? 0 : -(1L << (nofBits - 1));
        long maxVal = unsigned ? (1L << nofBits) - 1 : (1L << (nofBits - 1)) - 1;
        long fxp = Math.round(value * scale);
        return (int) Math.max(minVal, Math.min(maxVal, fxp));
    }

    /**
     * The value after a round trip through fixed point.
     */
    public static double calcQuantFloat(double value, double ml, int nofBits, boolean unsigned) {
        return float2fxp(value, ml, nofBits, unsigned) / getScale(ml, nofBits, unsigned);
    }

    private static double getScale(double ml, int nofBits, boolean unsigned) {
        return Math.pow(2, unsigned ? nofBits : nofBits - 1) / ml;
    }
}
