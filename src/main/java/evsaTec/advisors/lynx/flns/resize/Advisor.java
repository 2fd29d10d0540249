/*
 * Resize advice for lynx: shift promotion is never enabled, multiple inputs are always disabled,
 * and output signedness and exponent pass through unchanged.
 */
package evsaTec.advisors.lynx.flns.resize;

import evsaTec.advisors.common.flns.resize.AdvisorInterface;

public class Advisor implements AdvisorInterface {

	@Override
	public boolean promoteShiftEn(int inExp) {
		return false;
	}

	@Override
	public boolean multipleInputsDis(boolean modeLynx) {
		return true;
	}

	@Override
	public boolean cropResizeOutUnsigned(boolean outIsUnsigned) {
		return outIsUnsigned;
	}

	@Override
	public int cropResizeOutExp(int inExp, int outExp) {
		return outExp;
	}

}
