package services.lut;

import dsp.common.Calc;

/**
 * This class implements the prelu() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class PRelu16LUT extends nlLut {

    private static double prelu(double x, double alpha, double addValue) {
        // x=0 takes the alpha branch, which is still 0.
        double temp = x > 0 ? x : x * alpha;
        return temp + addValue;
    }

    /**
     * Construct a LUT that implements prelu() operation
     *
     * @param inMLVal the input max value ot initialize the clamped LUT values
     * @param outML   the max value for output clamp
     * @param alpha
     * @param addValue
     */
    public PRelu16LUT(double inMLVal, double outML, double alpha, double addValue) {
        // the LUT input range is twice the given max value
        double inML = inMLVal * 2;

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        // The span is twice the given max. For example, inMLVal=4 covers [-8, 8) with expIn 3.
        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        // Fixed 16-bit signed range of [-32768, 32767].
        int B = (int) Math.pow(2, 15);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;
        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * prelu(start, alpha, addValue) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min);
            nlu_table[i] = fp;

            start += step;
        }

    }

}
