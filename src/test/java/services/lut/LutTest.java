package services.lut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The tables of the LUTs written for the non linear functions: entry i stands for the input
 * -inML + i * 2 * inML / 256 and holds floor(2^15 * f(x) / outML), saturated to 16 bits. The
 * conversion tests assert the signed tables; these are the rules that they do not reach.
 */
class LutTest {

    @Test
    void sqrtRoundsItsOutputMaxUpToAPowerOfTwo() {
        // sqrt(8) = 2.83 gives outML 4
        assertEquals(2, new SqrtLUT(8).getExpOut());
    }

    @Test
    void unsignedTanhClipsBelowZero() {
        TanhLUT unsigned = new TanhLUT(2, true);
        assertEquals(0, unsigned.getLUT()[0]);
        assertEquals(24955, unsigned.getLUT()[192]); // tanh(1) = 0.76159
    }

    @Test
    void swishAddValueAndUnsignedClip() {
        // an added value doubles outML; an unsigned output clips below 0
        SwishLUT shifted = new SwishLUT(4, 16, -1, true, 16, false);
        assertEquals(3, shifted.getExpOut());
        assertEquals(0, shifted.getLUT()[128]);
        assertEquals(3119, shifted.getLUT()[192]); // swish(2) - 1
    }
}
