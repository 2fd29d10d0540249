package services.lut;

import dsp.common.Calc;

/**
 * This class implements the cosine() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class CosineLUT extends nlLut {
    private static double cosine(double x) {
        return Math.cos(x);
    }


    /**
     * Construct a LUT that implements cosine() operation
     *
     * @param inML
     * @param outUnsigned
     */
    public CosineLUT(double inML, int numOfBits, boolean outUnsigned) {
        double outML = 1.0;

        // The cast truncates log2 toward zero. For example, inML = pi gives log2 of about 1.65, so
        // expIn is 1.
        setExpIn((int) Calc.log2(inML));    //cur expIn is the log2 of the max value
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        // With 16 bits, B is 32768. cosine(0)=1 maps to 32768 and saturates to 32767.
        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        // Unsigned output replaces every negative cosine value with 0.
        int fp_min = outUnsigned ? 0 : -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * cosine(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public CosineLUT(double inML, boolean outUnsigned) {
        this(inML, 16, outUnsigned);
    }
}
