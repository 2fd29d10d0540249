package dsp.etdmodel.layersinfo;

import dsp.common.Calc;
import dsp.etdmodel.general.EtdModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers info of every network, written as layersInfo.json in test mode.
 */
public class LayersInfoModel {
    private List<NwLayersInfo> nwLayersInfoList = new ArrayList<>();

    public void addNwLayersInfo(NwLayersInfo nwLayersInfo) {
        nwLayersInfoList.add(nwLayersInfo);
    }

    public void toJson(String dirPath, String fileName) {
        EtdModel.writeJson(this, Calc.fullfile(dirPath, fileName));
    }
}
