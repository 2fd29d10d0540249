package services.lut;

import dsp.common.Calc;

/**
 * This class implements the 1/x operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class OneDivUIntLUT extends nlLut {

    /**
     * A zero input gives 0 here, not infinity.
     */
    public static double OneDivInt(double x) {
        return x != 0 ? 1./x : 0;
    }

    /**
     * Construct a LUT that implements 1/x operation
     *
     * @param inML        the input max value ot initialize the clamped LUT values
     * @param outML       the max value for output clamp
     */
    public OneDivUIntLUT(double inML, double outML, int numOfBits) {
        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        // The step is 1 whatever inML is, so inputs are integers.
        double start = 0;
        double step = 1;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        // upper half of the table holds 1/x for x starting at 0
        for (int i = lutSize / 2; i < lutSize; i++) {
            // The upper half rounds while the lower half floors. x=0 gives 0. x=1 gives B/outML,
            // so with outML 1 this is 32768, saturated to 32767.
            int fp = (int) Math.round(B * OneDivInt(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }

        // lower half of the table holds 1/x for x starting at 128
        start = 128;
        // The upper half covers x from 0 to lutSize/2-1. This half continues at 128 without a gap
        // or overlap only when lutSize is 256.
        step = 1;

        for (int i = 0; i < lutSize / 2; i++) {
            int fp = (int) Math.floor(B * OneDivInt(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public OneDivUIntLUT(double inML, double outML) {
        this(inML, outML, 16);
    }
}
