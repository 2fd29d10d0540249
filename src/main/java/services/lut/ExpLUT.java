package services.lut;

import dsp.common.Calc;

/**
 * This class implements the exp() operation using a look up table - LUT
 * bit accurate implementation with the HW
 */
public class ExpLUT extends nlLut {
    public static double exp(double x) {
        return Math.exp(x);
    }


    /**
     * Construct a LUT that implements exp() operation
     * @param inML the input max value ot initialize the clamped LUT values
     * @param numOfBits
     * @param overwriteFirst
     */
    public void ExpLUTInit(double inML, int numOfBits, boolean overwriteFirst) {
        // There is no division by outML here. exp(x) exceeds 1 for x>0, so the whole positive half
        // saturates at fp_max.
        double outML = 1;

        setExpIn((int) Calc.log2(inML));
        setExpOut((int) Calc.log2(outML));

        double start = -inML;
        double step = 2. * inML / (double) lutSize;

        int B = (int) Math.pow(2, numOfBits - 1);
        int fp_max = B - 1; // saturation values
        int fp_min = -B;
        for (int i = 0; i < lutSize; i++) {
            int fp = (int) Math.floor(B * exp(start));
            fp = Math.min(fp, fp_max); // clamping values to max
            fp = Math.max(fp, fp_min);
            nlu_table[i] = fp;

            start += step;
        }

        // Entry 0 is input -inML. With inML=8, exp(-8)*32768 is about 10.99, which floors to 10,
        // so the overwrite forces it to 0.
        if (overwriteFirst) {
            nlu_table[0] = 0; //overwrite first value to 0
        }
    }


    /**
     * Construct a LUT that implements exp() operation
     * @param ifmapMl the input max value ot initialize the clamped LUT values
     */
    public ExpLUT(double ifmapMl){
        // input ranges of 8 and above are clamped to 8
        if(ifmapMl < 8){
            // Below 8, the table spans twice the given max. For example, ifmapMl=3 covers [-6, 6).
            // Callers at 8 and above get the fixed [-8, 8) table with entry 0 zeroed.
            ExpLUTInit(ifmapMl*2,16,false);
        } else{
            ExpLUTInit(8,16,true);
        }
    }
    public ExpLUT() {
        ExpLUTInit(8,16,true);
    }
}
