package services.lut;

import dsp.common.Calc;

/**
 * This class implements the hard swish() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class HardSwishLUT extends nlLut {

    public static double hard_swish(double x, double addValue, boolean outUnsigned) {
        // The unsigned clip is applied after addValue, so a negative shift can still be clipped to
        // 0.
        return outUnsigned ? Math.max(hard_swish(x,addValue), 0) : hard_swish(x,addValue);
    }

    public static double hard_swish(double x, double addValue) {
        return hard_swish(x) + addValue;
    }

    public static double hard_swish(double x) {
        // Gives 0 for x<=-3 and x for x>=3. For example, x=0 gives 0 and x=1 gives 4/6.
        return x * Math.min(Math.max(x + 3, 0), 6) / 6;
    }

    public static double calcOutMl(double inML, double outMLModel, double addValue) {
        // inML, doubled when addValue is nonzero, never above the model's outMLModel. For example,
        // inML 8, addValue 1 and outMLModel 8 give 8.
        return Math.min(outMLModel, addValue == 0 ? inML : inML * 2);
    }

    /**
     * @param overwriteEdge when true the last LUT entry is set to the saturation max value
     */
    public HardSwishLUT(double inML, double outMLModel, double addValue, boolean outUnsigned, int numOfBits, boolean overwriteEdge) {
        double outML = calcOutMl(inML, outMLModel, addValue);

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;

        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor (B * hard_swish(start, addValue, outUnsigned) / outML);
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min); // clamping values to min
            nlu_table[i] = fp;

            start += step;
        }

        if (overwriteEdge) {
            // Runs after the loop, so it replaces the computed last entry. That entry stands for
            // input inML - step, not inML.
            nlu_table[lutSize - 1] = fp_max; // force the last entry to the saturation value
        }
    }

    /**
     * @param overwriteEdge when true the last LUT entry is set to the saturation max value
     */
    public HardSwishLUT(double inML, double outMl, double addValue, boolean outUnsigned, boolean overwriteEdge) {
        this(inML, outMl, addValue, outUnsigned, 16, overwriteEdge);
    }

    public HardSwishLUT(double inML, double outMl, double addValue, boolean outUnsigned){
        this(inML, outMl, addValue, outUnsigned, 16, false);
    }

}
