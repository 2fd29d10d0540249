package services.lut;

import dsp.common.Calc;

/**
 * This class implements the sine() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class SineLUT extends nlLut {
    private static double sine(double x) {
        return Math.sin(x);
    }


    /**
     * Construct a LUT that implements sine() operation
     *
     * @param inML
     * @param outUnsigned
     */
    public SineLUT(double inML, int numOfBits, boolean outUnsigned) {
        double outML = 1.0;

        // The cast truncates log2 toward zero. For example, inML = pi gives expIn 1.
        setExpIn((int) Calc.log2(inML));    //cur expIn is the log2 of the max value
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        // Unsigned output replaces every negative sine value with 0.
        int fp_min = outUnsigned ? 0 : -B;

        for (int i = 0; i < lutSize; i++) {
            // sin(x)=1 maps to B and saturates to B-1. An inML above pi makes the table repeat
            // part of the period.
            int fp = (int) Math.floor(B * sine(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public SineLUT(double inML, boolean outUnsigned) {
        this(inML, 16, outUnsigned);
    }
}
