package services.lut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The tables of the LUTs written for the non linear functions: entry i stands for the input
 * -inML + i * 2 * inML / 256 and holds floor(2^15 * f(x) / outML), saturated to 16 bits.
 */
class LutTest {

    @Test
    void sqrtTable() {
        SqrtLUT lut = new SqrtLUT(4);
        // outML is sqrt(4) rounded up to a power of two
        assertEquals(2, lut.getExpIn());
        assertEquals(1, lut.getExpOut());
        assertEquals(0, lut.getLUT()[0]);
        assertEquals(0, lut.getLUT()[128]);
        assertEquals(16384, lut.getLUT()[160]); // sqrt(1) / 2
        assertEquals(24576, lut.getLUT()[200]); // sqrt(2.25) / 2
        assertEquals(32639, lut.getLUT()[255]); // sqrt(3.96875) / 2
        assertEquals(2, new SqrtLUT(8).getExpOut());

        SqrtLUT unit = new SqrtLUT(1.0);
        assertEquals(0, unit.getExpOut());
        assertEquals(16384, unit.getLUT()[160]); // sqrt(0.25)
    }

    @Test
    void tanhTable() {
        TanhLUT lut = new TanhLUT(2);
        assertEquals(1, lut.getExpIn());
        assertEquals(0, lut.getExpOut());
        assertEquals(-31590, lut.getLUT()[0]); // tanh(-2) = -0.96403
        assertEquals(0, lut.getLUT()[128]);
        assertEquals(24955, lut.getLUT()[192]); // tanh(1) = 0.76159
        TanhLUT unsigned = new TanhLUT(2, true);
        assertEquals(0, unsigned.getLUT()[0]);
        assertEquals(24955, unsigned.getLUT()[192]);
    }

    @Test
    void swishTable() {
        SwishLUT lut = new SwishLUT(4, 8, 0, false, 16, false);
        // outML is inML when nothing is added
        assertEquals(2, lut.getExpOut());
        assertEquals(-2204, lut.getLUT()[96]); // swish(-1) = -0.26894
        assertEquals(0, lut.getLUT()[128]);
        assertEquals(14430, lut.getLUT()[192]); // swish(2) = 1.76159

        // an added value doubles outML; an unsigned output clips below 0
        SwishLUT shifted = new SwishLUT(4, 16, -1, true, 16, false);
        assertEquals(3, shifted.getExpOut());
        assertEquals(0, shifted.getLUT()[128]);
        assertEquals(3119, shifted.getLUT()[192]); // swish(2) - 1

        assertEquals(32500, new SwishLUT(8, 8, 0, false, 16, false).getLUT()[255]);
        assertEquals(32767, new SwishLUT(8, 8, 0, false, 16, true).getLUT()[255]);
    }
}
