package services.lut;

import dsp.common.Calc;

/**
 * This class implements the gelu() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class GeluLUT extends nlLut {

    /**
     * This function mimics the behavior of F.gelu() in torch library,
     * using the tanh approximation.
     *
     * @param x          input of gelu func that is to be approximated
     * @param outUnsigned unsigned output flag
     * @param approx     not used, the tanh approximation is always applied
     * @return func values. computed by this function
     */
    private static double gelu(double x , boolean outUnsigned, boolean approx) {
        // Tanh form of gelu: 0.5*x*(1+tanh(sqrt(2/pi)*(x+0.044715*x^3))). The approx argument is
        // never read.
        double  temp = x + x * x * x * 0.044715;
          double c = Math.sqrt(2 /Math.PI);
        double res = 0.5 * x * (1 + Math.tanh(c * temp));
        // Unsigned output clips the negative dip to 0.
        return outUnsigned ? Math.max(res, 0) : res;
    }

    /**
     * Construct a LUT that implements gelu() operation
     *
     * @param inML
     * @param outUnsigned
     */
    private GeluLUT(double inML, int numOfBits, boolean outUnsigned,double outML,boolean approx) {
        // Private constructor, so numOfBits is always 16 when reached through the public
        // constructors.
        setExpIn((int) Calc.log2(inML));    //cur expIn is the log2 of the max value
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            // gelu(x) tends to x for large x, so an outML below inML saturates the top of the
            // table at fp_max.
            int fp = (int) Math.floor(B * gelu(start,outUnsigned,approx) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public GeluLUT(double inML, boolean outUnsigned,double outML,boolean approx) {
        this(inML, 16, outUnsigned,outML,approx);
    }

    public GeluLUT(double inML, double outML,boolean approx) {
        // Always signed output.
        this(inML, 16, false,outML,approx);
    }

}
