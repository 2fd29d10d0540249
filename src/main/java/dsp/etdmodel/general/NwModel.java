package dsp.etdmodel.general;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.FileTools;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.logic.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import services.graph.vis.GraphVis;

/**
 * The model of one network: its FLN descriptors in conversion order, with the names of their FLN
 * files, and its static data (consts and start exponents) in L2.
 */
public class NwModel {
    private int netId;
    private NetworkInfo nwInfo;
    private Integer l2StaticStartAddress;
    private List<FlnSingleDesc> flns = new ArrayList<>();
    private List<String> flnFiles = new ArrayList<>();
    public transient String dirPath;
    private transient StaticData staticData;

    public NwModel(String dirPath, NetworkInfo nwInfo, Integer l2StaticStartAddress, int netId) {
        this.dirPath = dirPath;
        this.nwInfo = nwInfo;
        this.l2StaticStartAddress = l2StaticStartAddress;
        this.netId = netId;
        this.staticData = new StaticData(Calc.fullfile(dirPath, StaticData.FILE_NAME), l2StaticStartAddress);
    }

    public int getNetId() {
        return netId;
    }

    public List<FlnSingleDesc> getFlns() {
        return flns;
    }

    public StaticData getStaticData() {
        return staticData;
    }

    public void addFln(FlnSingleDesc flnSingleDesc) {
        flns.add(flnSingleDesc);
        flnFiles.add(getFlnSingleFileName(flnSingleDesc.getFlnId()));
    }

    public String getFlnSinglePath(int flnId) {
        return Calc.fullfile(dirPath, getFlnSingleFileName(flnId));
    }

    private String getFlnSingleFileName(int flnId) {
        return "net" + netId + "_fln" + flnId + ".json";
    }

    /**
     * Stores a const's mant, and its exp unless the const is fixed point, where the out port
     * descriptor of its const box places them in L2.
     */
    public void setConstData(int flnId, TdBox constBox, Etensor etensor) {
        EtensorDescriptor desc = constBox.getOutPortsMap().values().iterator().next();
        String owner = "net" + netId + ".fln" + flnId + "." + constBox.getTag();
        storeInL2(owner + ".mant", etensor.getMant(), desc.getMant());
        if (!desc.getType().equals(EtensorType.FXP)) {
            storeInL2(owner + ".exp", etensor.getExp(), desc.getExp());
        }
    }

    /**
     * Stores the exponents of a start box (an input whose mant is dynamic) where the FLN's
     * descriptor of that start box places its exp in L2.
     */
    public void setStartExpData(FlnSingleDesc flnSingleDesc, String startTag, Tensor exp) {
        EtensorDescriptor desc = flnSingleDesc.getStartEtensorDescMap().get(startTag);
        TestOptions.getInstance().assertion(desc != null,
                "FLN " + flnSingleDesc.getFlnId() + " has no start box " + startTag);
        storeInL2("net" + netId + ".fln" + flnSingleDesc.getFlnId() + "." + startTag + ".exp", exp, desc.getExp());
    }

    /**
     * Tensors outside L2 or with no address (virtual or none) hold no static data.
     */
    private void storeInL2(String owner, Tensor tensor, TensorDescriptor desc) {
        if (MemBankNames.L2.equals(desc.getMemBankName()) && desc.getBase() != null) {
            staticData.addTensor(owner, tensor, desc);
        }
    }

    /**
     * Writes the FLN's box graph and the port info of its boxes into the current debug directory.
     */
    public void writeDebugInfo(FlnSingle flnSingle) {
        String debugDir = TestOptions.getInstance().getDebugDir();
        FileTools.createDir(debugDir);
        GraphVis.writeGraph(flnSingle.getGraph(), debugDir, "flnSingle");
        TdBoxDebug.writeInOutPortsInfo(flnSingle.getGraph(), Calc.fullfile(debugDir, "flnSinglePortInfo.csv"));
    }
}
