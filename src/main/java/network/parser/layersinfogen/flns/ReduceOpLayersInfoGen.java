/*
 * Builds layer info for a reduce node through a generic generator named after the "funcName"
 * param, so the layer name follows the reduction function. For "L2Norm" it keeps the generated
 * layers but replaces the comparison list with a single LSB_MAX limit of 4.0. Other functions
 * return the generic result unchanged.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;
import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

import java.util.Collections;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class ReduceOpLayersInfoGen implements FlnLogic2LayersInfo {
    private FlnType flnType = FlnType.Reduce;

    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        String funcName = flnLogicInfo.getParam("funcName").getString();
        GenericLayersInfoGen genericLayersInfoGen = new GenericLayersInfoGen(flnType, funcName);
        LayersInfo layersInfo = genericLayersInfoGen.exec(flnLogicInfo);

        if(funcName.equals("L2Norm")) {
            CompareDetails compareDetails = new CompareDetails(CompareDetails.CompareType.LSB_MAX, 4.0);
            layersInfo = new LayersInfo(flnLogicInfo.getFlnId(), flnType, layersInfo.getLayerInfoList(), Collections.singletonList(compareDetails));
        }

        return layersInfo;
    }
}
