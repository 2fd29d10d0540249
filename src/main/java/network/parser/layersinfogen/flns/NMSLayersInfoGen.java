/*
 * Produces layer info for an NMS node from only the node id and one NMS-type comparison with value
 * 0.01, without building a layer list.
 */
package network.parser.layersinfogen.flns;

import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

import network.parser.layersinfogen.FlnLogic2LayersInfo;

public class NMSLayersInfoGen implements FlnLogic2LayersInfo {
    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        return new LayersInfo(flnLogicInfo.getFlnId(), new CompareDetails(CompareDetails.CompareType.NMS, 0.01));
    }
}
