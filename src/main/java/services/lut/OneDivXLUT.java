package services.lut;

import dsp.common.Calc;

/**
 * This class implements the 1/x operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class OneDivXLUT extends nlLut {

    public static double OneDivX(double x) {
        // A zero input maps to MAX_VALUE, which the outML cap below turns into B, saturated to
        // B-1.
        return x != 0 ? 1./x : Double.MAX_VALUE;
    }

    /**
     * Construct a LUT that implements 1/x operation
     *
     * @param inML        the input max value ot initialize the clamped LUT values
     * @param outML       the max value for output clamp
     */
    public OneDivXLUT(double inML, double outML, int numOfBits) {
        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            // Math.min caps the result at outML only from above. Small negative inputs give large
            // negative values that clamp to fp_min.
            int fp = (int) Math.floor(Calc.trustedDiv(B * Math.min(OneDivX(start), outML),outML));
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public OneDivXLUT(double inML, double outML) {
        this(inML, outML, 16);
    }

    public OneDivXLUT() {
        // Input range [-1, 1) and output max 2.
        this(1.,2.,16);
    }
}
