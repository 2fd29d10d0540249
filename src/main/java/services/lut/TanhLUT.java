package services.lut;

import dsp.common.Calc;

/**
 * This class implements the tanh() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class TanhLUT extends nlLut {

    /**
     * Construct a LUT that implements tanh() operation
     *
     * @param inML        the input max value ot initialize the clamped LUT values
     * @param outUnsigned output value representation unsigned/signed
     */
    public TanhLUT(double inML, int numOfBits, boolean outUnsigned) {
        // tanh lies in (-1, 1), so the output max is 1 and expOut is 0.
        double outML = 1;

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        // Unsigned output replaces every negative tanh value with 0.
        int fp_min = outUnsigned ? 0 : -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * Math.tanh(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public TanhLUT(double inML, boolean outUnsigned) {
        this(inML, 16, outUnsigned);
    }

    public TanhLUT(double inML) {
        this(inML, 16, false);
    }
}
