package dsp.common;

/**
 * The ISP input formats, named as the logic model's "ispMode" param, with their input bit width.
 */
public enum IspMode {
    IRGBproprietaryRAW12(12),
    IRGBproprietaryRAW12R(12),
    IRGBproprietaryRAW10(10);

    private final int inNumOfBits;

    IspMode(int inNumOfBits) {
        this.inNumOfBits = inNumOfBits;
    }

    public static int getInNumOfBits(String ispMode) {
        return valueOf(ispMode).inNumOfBits;
    }
}
