/*
 * Builds layer info for a gather node by delegating to a new generic generator on each call, with
 * layer name "Gather" and 0.0 as its third constructor argument.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class GatherLayersInfoGen implements FlnLogic2LayersInfo {
    private FlnType flnType = FlnType.Gather;

    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        GenericLayersInfoGen genericLayersInfoGen = new GenericLayersInfoGen(flnType, "Gather", 0.0);
        return genericLayersInfoGen.exec(flnLogicInfo);
    }
}
