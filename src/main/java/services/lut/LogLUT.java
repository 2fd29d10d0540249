package services.lut;

import dsp.common.Calc;

/**
 * This class implements the log() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class LogLUT extends nlLut {

    private static double log(double x, boolean outUnsigned) {
        return outUnsigned ? Math.max(log(x), 0) : log(x);
    }

    private static double log(double x) {
        return Math.log(x);
    }

    /**
     * Construct a LUT that implements log() operation
     *
     * @param inML        the input max value ot initialize the clamped LUT values
     * @param outML       the max value for output clamp
     * @param outUnsigned output value representation unsigned/signed
     */
    public LogLUT(double inML, double outML, int numOfBits, boolean outUnsigned) {
        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        // Math.log of a negative input is NaN, and (int) of NaN is 0, so the negative half holds
        // 0. An exact zero input gives -infinity, which clamps to fp_min.
        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            // Unsigned output also clips log values below 1 to 0.
            int fp = (int) Math.floor(B * log(start, outUnsigned) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public LogLUT(double inML, double outML, boolean outUnsigned) {
        this(inML, outML, 16, outUnsigned);
    }

    public LogLUT(double inML, boolean outUnsigned) {
        // outML of 1 means log(x)=1 saturates at fp_max.
        this(inML, 1, 16, outUnsigned);
    }
}
