package services.lut;

import dsp.common.enums.EtensorType;

import java.util.Arrays;

/**
 * Base of the non linear look up tables. Entry i of nlu_table holds the 16-bit output for input
 * -2^expIn + i * 2^(expIn+1) / lutSize, so the table covers [-2^expIn, 2^expIn) in ascending
 * order; the output is a fraction of 2^expOut.
 */
public class nlLut {
    private static final int DEFAULT_LUT_SIZE = 256;

    protected int lutSize;
    protected int[] nlu_table;
    private int expIn = 0;
    private int expOut = 0;
    // The exponent takes no L2 unless a caller sets another type: callers reserve only the
    // table's vectors.
    private EtensorType etensorType = EtensorType.FLP_VIRTUAL;

    public nlLut(int lutSize) {
        this.lutSize = lutSize;
        this.nlu_table = new int[lutSize];
    }

    public nlLut() {
        this(DEFAULT_LUT_SIZE);
    }

    public int[] getLUT() {
        return nlu_table;
    }

    public int getExpIn() {
        return expIn;
    }

    public void setExpIn(int expIn) {
        this.expIn = expIn;
    }

    public int getExpOut() {
        return expOut;
    }

    public void setExpOut(int expOut) {
        this.expOut = expOut;
    }

    /**
     * The output max level, 2^expOut.
     */
    public double getMLOut() {
        return Math.pow(2, getExpOut());
    }

    public EtensorType getEtensorType() {
        return etensorType;
    }

    public void setEtensorType(EtensorType etensorType) {
        this.etensorType = etensorType;
    }

    /**
     * Adapts the table to an unsigned input with the same exponent. Its top bit is a magnitude
     * bit, so the words that read as negative stand for inputs of 2^expIn and above: those entries
     * (the lower half) take the clamped value of the last entry, as a signed input clamped at its
     * max would. The upper half, inputs [0, 2^expIn), is kept.
     */
    public void setInputUnsigned() {
        Arrays.fill(nlu_table, 0, lutSize / 2, nlu_table[lutSize - 1]);
    }
}
