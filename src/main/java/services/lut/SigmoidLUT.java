package services.lut;

import dsp.common.Calc;

/**
 * This class implements the sigmoid() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class SigmoidLUT extends nlLut{

    public static double sigmoid(double x) {
        return 1. / (1. + Math.exp(-x));
    }

    public SigmoidLUT(double inML, int numOfBits) {
        double outML = 1;

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            // With outML 1, sigmoid(0)=0.5 gives 16384 at 16 bits. Values near 1 saturate at B-1,
            // and none is negative.
            int fp = (int) Math.floor(B * sigmoid(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public SigmoidLUT(double inML) {
        this(inML, 16);
    }

}
