/*
 * Converts one logical layer description into a fixed-point DFlnInfoFxp.
 */
package converter.stages.boxes.api;

import dsp.logic.FlnInfoLogic;

public interface DFlnLogic2Phy {
	public DFlnInfoFxp exec(FlnInfoLogic flnInfoLogic);
}
