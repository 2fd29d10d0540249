/*
 * Picks the maximum number of dimensions a copy may have, using the chip's padded or unpadded
 * limit depending on the flag.
 */
package evsaTec.advisors.caracalTiger.flns.exp;

import evsaTec.advisors.common.flns.exp.AdvisorInterface;

import dsp.common.chip.ChipSettings;

public class Advisor implements AdvisorInterface {

	@Override
	public int maxNofDims(boolean paddingFlag) {
		return paddingFlag ? ChipSettings.COPY_MAX_NUM_OF_DIMS_PADDING : ChipSettings.COPY_MAX_NUM_OF_DIMS_NO_PADDING;
	}

}
