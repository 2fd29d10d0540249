package services.math.general;

/**
 * Bit manipulation helpers.
 */
public class BitManip {

    /**
     * An int whose nofBits least significant bits are set, e.g. 3 gives 0x7. 32 bits or more give
     * all ones (-1).
     */
    public static int getLsbMask(int nofBits) {
        if (nofBits >= Integer.SIZE) {
            return -1;
        }
        return (1 << nofBits) - 1;
    }
}
