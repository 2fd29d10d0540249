package network.parser.general;

import dsp.common.FixedPoint;

public class ReluServices {
    /**
     * 8-bit thresholds are placed in the upper byte. Example with th 0.5 and ml 1.0: signed gives
     * floor(0.5*128)=64, i.e. 0x4000; unsigned gives floor(0.5*256)=128, i.e. 0x8000.
     */
    public static int getThHigh(double thDbl, double ml, int nofBits, boolean unsigned) {
        if (ml< thDbl)
            return 0xffff;  // this will force saturation, no matter what the input comes in, except if input is zero
        else if (nofBits==8 && !unsigned)
            return ((int) Math.floor(thDbl / ml * Math.pow(2.0, nofBits - 1))) << 8;
        else if (nofBits==8 && unsigned)
            return Math.min(((int) Math.floor(thDbl / ml * Math.pow(2.0, nofBits))) << 8, 0xffff);
        else if (nofBits == 16) {
            // 2^15 - 1 = 32767.
            if (thDbl==0 && unsigned)
                return (int) Math.pow(2.0, nofBits-1)-1; // avoids the special case of zero to zero that causes problems
            else
                return FixedPoint.float2fxp(thDbl, ml, nofBits, false);
        } else
            return 0xffff;// this will force saturation, no matter what the input comes in, except if input is zero
    }
}
