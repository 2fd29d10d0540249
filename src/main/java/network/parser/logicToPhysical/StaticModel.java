/*
 * A PhyModel that also collects FlnInfoGraph entries in the order they are added. It keeps its own
 * nwInfo, dstPath and FLN list fields, set in the constructor next to the superclass copies. Its
 * overridden getters and single-record addFlnPhys methods read and write these own fields. Each
 * single-record add fills the missing half with a fresh empty object, just as PhyModel does.
 */
package network.parser.logicToPhysical;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Tuple2;
import dsp.logic.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.general.FlnInfoGraph;

public class StaticModel extends PhyModel{

    private NetworkInfo nwInfo;
    private List<Tuple2<FlnInfoFxp,DFlnInfoFxp>> flns;
    private String dstPath;
    private List<FlnInfoGraph> infoGraphs;

    public StaticModel(NetworkInfo nwInfo, String dstPath) {
        super(nwInfo, dstPath);
        this.nwInfo = nwInfo;
        this.dstPath = dstPath;
        flns = new ArrayList<>();
        infoGraphs = new ArrayList<>();

    }

    @Override
    public String getDstPath() {
        return dstPath;
    }

    @Override
    public void addFlnPhys(FlnInfoFxp flnInfoFxp){
        flns.add(new Tuple2(flnInfoFxp,new DFlnInfoFxp()));
    }

    @Override
    public void addFlnPhys(DFlnInfoFxp flnInfoFxp){
        flns.add(new Tuple2(new FlnInfoFxp(),flnInfoFxp));
    }

    public void addFlnInfoGraph(FlnInfoGraph flnInfoGraph){
        infoGraphs.add(flnInfoGraph);
    }

    @Override
    public List<Tuple2<FlnInfoFxp,DFlnInfoFxp>> getFlns() {
        return flns;
    }

    public List<FlnInfoGraph> getFlnsInfoGraphs() {
        return infoGraphs;
    }

    @Override
    public NetworkInfo getNwInfo() {
        return nwInfo;
    }



}
