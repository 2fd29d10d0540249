/*
 * Fixed resize decisions: shift promotion only for 8-bit data, and multiple inputs disabled in
 * nearest mode. The crop-resize output stays signed and keeps the input exponent, whatever the
 * requested output is.
 */
package evsaTec.advisors.caracalTiger.flns.resize;

import evsaTec.advisors.common.flns.resize.AdvisorInterface;

public class Advisor implements AdvisorInterface {
    @Override
    public boolean promoteShiftEn(int numOfBits) {
        return numOfBits == 8;

    }

    @Override
    public boolean multipleInputsDis(boolean modeNearest) {
        return modeNearest;
    }

    @Override
    public boolean cropResizeOutUnsigned(boolean outputUnsigned) {
        return false;
    }

    @Override
    public int cropResizeOutExp(int inExp, int outExp) {
        return inExp;
    }
}
