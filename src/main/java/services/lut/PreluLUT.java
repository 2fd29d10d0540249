package services.lut;

import dsp.common.Calc;

/**
 * This class implements the prelu() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class PreluLUT extends nlLut {

    public static double prelu(double x, double alpha, double addValue, boolean outUnsigned) {
        // The unsigned clip is applied after addValue.
        return outUnsigned ? Math.max(prelu(x,alpha,addValue), 0) : prelu(x,alpha,addValue);
    }

    public static double prelu(double x, double alpha, double addValue) {
        return prelu(x,alpha) + addValue;
    }

    public static double prelu(double x, double alpha) {
        // This gives x for x>0 and alpha*x for x<0 only when alpha is non-negative.
        return Math.max(x, 0) + Math.min(x * alpha, 0);
    }

    /**
     * Construct a LUT that implements prelu() operation
     *
     * @param inML        the input max value ot initialize the clamped LUT values
     * @param outUnsigned output value representation unsigned/signed
     * @param alpha
     * @param addValue
     */
    public PreluLUT(double inML, double alpha, double addValue, boolean outUnsigned, int numOfBits) {
        // Doubled when addValue is nonzero. For example, inML 8 and addValue 1 give outML 16, so
        // expOut is 4.
        double outML = addValue == 0 ? inML : inML * 2;

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * prelu(start, alpha, addValue, outUnsigned) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;
            start += step;
        }
    }

    public PreluLUT(double inML, double alpha) {
        this(inML, alpha, 0, false, 16);
    }

    public PreluLUT(double inML, double alpha, double addValue, boolean outUnsigned) {
        this(inML, alpha, addValue, outUnsigned, 16);
    }

    public PreluLUT() {
        // Input [-8, 8), alpha 0.01, signed, 16 bits.
        this(8, 0.01, 0, false, 16);
    }
}
