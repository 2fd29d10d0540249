/*
 * Builds layer info for a max-pooling node through a generic generator created per call and named
 * "MaxPooling". It uses the two-argument constructor, so no third value is given.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class MaxPoolingLayersInfoGen implements FlnLogic2LayersInfo {
    private FlnType flnType = FlnType.MaxPooling;

    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        GenericLayersInfoGen genericLayersInfoGen = new GenericLayersInfoGen(flnType, "MaxPooling");
        return genericLayersInfoGen.exec(flnLogicInfo);
    }
}
