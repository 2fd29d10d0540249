package services.lut;

import dsp.common.Calc;

/**
 * This class implements the sqrt() operation using a look up table - LUT
 * bit accurate implementation with the HW
 * sqrt implements y = sqrt(x), with 0 for the negative inputs
 */
public class SqrtLUT extends nlLut {

    public static double sqrt(double x) {
        return x <= 0 ? 0 : Math.sqrt(x);
    }

    /**
     * The output max: sqrt(inML) times outMlScale, rounded up to a power of 2. For example, inML
     * 4096 gives 64, so expOut is half of expIn.
     */
    public static double calcOutMl(double inML, double outMlScale) {
        return Math.pow(2, Math.ceil(Calc.log2(sqrt(inML) * outMlScale)));
    }

    /**
     * Construct a LUT that implements sqrt() operation
     *
     * @param inML       the input max value ot initialize the clamped LUT values
     * @param outMlScale factor on sqrt(inML) that sets the output max value
     */
    public SqrtLUT(double inML, double outMlScale, int numOfBits) {
        double outML = calcOutMl(inML, outMlScale);

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * sqrt(start) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }
    }

    public SqrtLUT(double inML, double outMlScale) {
        this(inML, outMlScale, 16);
    }

    public SqrtLUT(double inML) {
        this(inML, 1, 16);
    }
}
