package services.lut;

import dsp.common.Calc;

/**
 * This class implements the rsqrt() operation using a look up table - LUT
 * bit accurate implementation with the HW
 * rsqrt implements y = [0,outMl]  1 / sqrt(x)
 */
public class RsqrtLUT extends nlLut {

    public static double rsqrt(double x) {
        // Zero and negative inputs map to MAX_VALUE, so the whole negative half saturates to B-1
        // after the cap.
        return x <= 0 ? Double.MAX_VALUE : 1./Math.sqrt(x);
    }

    /**
     * Construct a LUT that implements rsqrt() operation
     *
     * @param inML        the input max value ot initialize the clamped LUT values
     * @param outML       the max value for output clamp
     */
    public RsqrtLUT(double inML, double outML, int numOfBits) {
        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            // Capping at outML keeps the quotient at most B. For example, with outML 256, any x
            // below 1/65536 hits the cap.
            int fp = (int) Math.floor(Calc.trustedDiv(B * Math.min(rsqrt(start), outML),outML));
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public RsqrtLUT(double inML, double outML) {
        this(inML, outML, 16);
    }

    public RsqrtLUT() {
        // Input [-8, 8) and output max 256.
        this(8,Math.pow(2,8),16);
    }
}
