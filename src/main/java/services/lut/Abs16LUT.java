package services.lut;

import dsp.common.Calc;

/**
 * This class implements the abs() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class Abs16LUT extends nlLut {

    /**
     * Construct a lut that implements abs() operation
     * @param inML the input max value ot initialize the clamped LUT values
     * @param outML the max value for output clamp
     */
    public Abs16LUT(double inML, double outML) {
        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        // Entry i stands for input -inML + i*step, so the table covers [-inML, inML) in lutSize
        // equal steps.
        double val = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, 15);
        int fp_max = B - 1; // saturation values
        for (int i = 0; i < lutSize; i++) {
            // The output is a 15-bit fraction of outML. abs() is never negative, so only the upper
            // clamp is needed. For example, val equal to outML gives 32768, which clamps to 32767.
            int fp = (int) Math.floor(B * Math.abs(val) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            nlu_table[i] = fp;
            val += step;
        }
    }

}
