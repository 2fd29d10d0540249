package services.lut;

import dsp.common.Calc;

/**
 * This class implements the swish() operation using a look up table - LUT
 * bit accurate implementation with the HW
 * swish implements y = x * sigmoid(x)
 */
public class SwishLUT extends nlLut {

    public static double swish(double x, double addValue, boolean outUnsigned) {
        // The unsigned clip is applied after addValue.
        double y = swish(x) + addValue;
        return outUnsigned ? Math.max(y, 0) : y;
    }

    public static double swish(double x) {
        return x * SigmoidLUT.sigmoid(x);
    }

    /**
     * @param overwriteEdge when true the last LUT entry is set to the saturation max value
     */
    public SwishLUT(double inML, double outMLModel, double addValue, boolean outUnsigned, int numOfBits, boolean overwriteEdge) {
        // swish(x), like hard swish, tends to x for large x: both take the same output max.
        double outML = HardSwishLUT.calcOutMl(inML, outMLModel, addValue);

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * swish(start, addValue, outUnsigned) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }

        if (overwriteEdge) {
            nlu_table[lutSize - 1] = fp_max; // force the last entry to the saturation value
        }
    }
}
