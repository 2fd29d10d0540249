package services.lut;

import dsp.common.Calc;

/**
 * This class implements the exp() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class ExpMsbLsbLUT extends nlLut {
    public static double exp(double x) {
        return Math.exp(x);
    }


    /**
     * Construct a LUT that implements exp() operation using msb and lsb lut sub method
     *
     * @param inML
     * @param outML
     * @param numOfBits
     */
    public void ExpLUTInit(double inML, double outML, int numOfBits) {
        // The exponents are log2 truncated toward zero. An lsbInMl below 1 gives a negative log2,
        // which truncates toward zero.
        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fxp_max = B - 1; // saturation values
        // Lower bound is 0 because exp() is never negative.
        int fxp_min = 0;
        for (int i = 0; i < lutSize; i++) {
            int fxp = (int) Math.floor(B * exp(start) / outML);
            fxp = Math.min(fxp, fxp_max); // clamping values to max
            fxp = Math.max(fxp, fxp_min);
            nlu_table[i] = fxp;

            start += step;
        }
    }

    /**
     * Construct a LUT that implements exp() operation, calls the main ExpLUTInit function
     * @param inML
     * @param outML
     */
    public void ExpMsbLUT(double inML, double outML) {
        // The MSB table is always 16 bits, spanning [-inML, inML) in lutSize steps.
        ExpLUTInit(inML, outML, 16);
    }

    /**
     * Construct a LUT that implements exp() operation, for the Lsb table
     * @param inML
     */
    public void ExpLsbLUT(double inML) {

        // the lsb input range is one step of the msb table, outMl is the next power of 2 ceilling
        double lsbInMl = 2. * inML / (double) lutSize;
        // The LSB input range is one MSB step. exp of a positive step is above 1, so lsbOutMl is
        // at least 2. For example, exp(lsbInMl)=1.06 gives log2 of about 0.08, whose ceiling 1
        // gives 2.
        double x = Math.exp(lsbInMl);
        double logx = Calc.log2(x);
        double lsbOutMl = Math.pow(2, Math.ceil(logx));

        ExpLUTInit(lsbInMl, lsbOutMl, 16);
    }
}
