package dsp.etdmodel.layersinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers info of one network: how the whole network's outputs are compared (the
 * non-injection thresholds) and each FLN's layers info, in FLN order.
 */
public class NwLayersInfo {
    private int netId;
    private List<CompareDetails> nwCompareDetailsList;
    private List<LayersInfo> flnLayersInfoList = new ArrayList<>();

    public NwLayersInfo(int netId, List<CompareDetails> nwCompareDetailsList) {
        this.netId = netId;
        this.nwCompareDetailsList = nwCompareDetailsList;
    }

    public void addFlnLayersInfo(LayersInfo layersInfo) {
        flnLayersInfoList.add(layersInfo);
    }
}
