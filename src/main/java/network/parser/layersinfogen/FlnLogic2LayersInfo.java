/*
 * Contract that turns one FLN's logic info into its LayersInfo report.
 */
package network.parser.layersinfogen;

import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

public interface FlnLogic2LayersInfo {
    LayersInfo exec(FlnInfoLogic flnLogicInfo);
}
