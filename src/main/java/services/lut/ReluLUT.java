package services.lut;

import dsp.common.Calc;

import java.util.Arrays;

/**
 * This class implements the relu() operation using a look up table - LUT
 * bit accurate implementation with the HW
 *
 * The first two entries hold the high and low thresholds, the rest is 0.
 */

public class ReluLUT extends nlLut {

    public ReluLUT(int reluThresholdHi, int reluThresholdLow, double outMl) {
        super(16);
        // Zero-fills every entry except the two thresholds written next. expIn is always 0.
        Arrays.fill(nlu_table, 0);
        nlu_table[0] = reluThresholdHi;
        nlu_table[1] = reluThresholdLow;
        setExpIn(0);
        setExpOut((int) Calc.log2(outMl));
	}

    /**
     * Empty override, so asking for unsigned input has no effect on this table.
     */
    @Override
    public void setInputUnsigned() {
    }

}
