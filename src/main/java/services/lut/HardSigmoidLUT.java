/*
 * Builds a fixed-point hard sigmoid table. It samples lutSize evenly spaced points from -inML
 * upward in steps of 2*inML/lutSize, scales each by 2^(numOfBits-1)/outML, floors the result and
 * clamps it to the signed range.
 */
package services.lut;

import dsp.common.Calc;

/**
 * This class implements the hardsigmoid() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class HardSigmoidLUT extends nlLut{

    public static double hardSigmoid(double x, double alpha, double addValue) {
        return hardSigmoid(x,alpha) + addValue;
    }

    public static double hardSigmoid(double x, double alpha) {
        // Beta 0.5 centres the ramp: with alpha 0.2, the output is 0 below x = -2.5 and 1 above x
        // = 2.5.
        double beta = 0.5;
        return Math.min(Math.max(x*alpha + beta, 0), 1);
    }

    public static double calcOutMl(double inML, double alpha, double addValue) {
        // Takes the function value at inML and rounds it up to a power of two: inML 4, alpha 0.2
        // and addValue 0.5 give 1.5, and the result is 2.
        return Math.pow(2,Math.ceil(Calc.log2(hardSigmoid(inML,alpha, addValue))));
    }

    public HardSigmoidLUT(double inML, double alpha, double addValue, int numOfBits) {
         double outML = calcOutMl(inML, alpha, addValue);

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * hardSigmoid(start, alpha, addValue) / outML);
            // With outML 1 and 16 bits, an output of 1 would be 32768, so it is clamped to 32767.
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public HardSigmoidLUT(double inML, double alpha, double addValue) {
        this(inML, alpha, addValue, 16);
    }
}
