/*
 * Builds a minimal LayersInfo for one FLN: its id and a single LSB_MAX compare rule whose
 * threshold is errorThr, which defaults to 0. LayersInfoGenerator uses it when full layer
 * generation is turned off.
 */
package network.parser.layersinfogen;

import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

public class EmptyLayersInfoGen implements FlnLogic2LayersInfo{
    private double errorThr = 0  ;

    public EmptyLayersInfoGen() {
    }

    public EmptyLayersInfoGen(double errorThr) {
        this.errorThr = errorThr;
    }

    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        return new LayersInfo(flnLogicInfo.getFlnId(), new CompareDetails(CompareDetails.CompareType.LSB_MAX,errorThr));
    }
}
