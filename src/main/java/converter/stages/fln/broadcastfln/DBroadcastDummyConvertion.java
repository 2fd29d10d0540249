/*
 * Turns each FlnBox into a BroadcastSizeConstriansBox that later slicing stages can split. When
 * the output's last SIMD vector is padded, a MaskSubTensorForBigConvertorBox is added after it.
 * replaceOne copies the original params, records the pre-slice shapes and which dims may be sliced
 * or united, wires the new subgraph in place of the original, and re-runs descriptor inference
 * after each replacement. isFullBroadcast is also used by the duplicate stage to choose its path.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.BroadcastSizeConstriansBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DBroadcastL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DBroadcastDummyConvertion extends ConverterStage {

    protected DBroadcastDummyConvertion() {
        super("BroadcastDummyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of BroadcastDummyConvertion Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        //For each node find its tag and replace it
        for (String tag : foundTags) {
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * With a full broadcast, all dims form one group. Otherwise the dims split into those not
     * broadcast (input not 1, or output also 1) and those broadcast from 1. For example, input
     * [8,1,4] and output [8,6,4] give [[0,2],[1]].
     */
    private List<List<Integer>> getListOfUnitableDims(List<Integer> inDims, List<Integer> outDims, Boolean isFulBroadcast) {
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        List<Integer> unitableList1 = new ArrayList<>();
        List<Integer> unitableList2 = new ArrayList<>();
        for (int i = 0; i < inDims.size(); i++) {
            if (isFulBroadcast || inDims.get(i) != 1 || outDims.get(i) == 1) {
                unitableList1.add(i);
            } else {
                unitableList2.add(i);
            }
        }
        listOfUnitableDims.add(unitableList1);
        if (!isFulBroadcast) listOfUnitableDims.add(unitableList2);
        return listOfUnitableDims;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode){
        NodeGraph sg = new NodeGraph();
        DTensorDesc input = (DTensorDesc) origNode.getPortData(DBroadcastL2P.ifmapName);
        DTensorDesc output =  (DTensorDesc) origNode.getPortData(DBroadcastL2P.ofmapName);
        boolean isFullBroadcast = isFullBroadcast(input,output);
        // The broadcast box takes the original's reshapeList param as its int list.
        List<Integer> broadcastList = origNode.getParamData("reshapeList").getIntList();
        BroadcastSizeConstriansBox broadcastSb = new BroadcastSizeConstriansBox("broadcastSb", input, output.getShape(), broadcastList);

        broadcastSb.setInputShapeBeforeSlices(input.getShape());
        broadcastSb.setOutputShapeBeforeSlices(output.getShape());
        // Every param of the original is copied over, so reshapeList and the rest stay readable on
        // the new box.
        for (String paramName: origNode.getParams().keySet()){
            broadcastSb.setParamData(paramName,origNode.getParamData(paramName));
        }
        broadcastSb.setListOfUnitableDims(getListOfUnitableDims(input.getShape(), output.getShape(), isFullBroadcast));
        broadcastSb.setListOfSliceableDimsAllDims();
        broadcastSb.setOutPort(broadcastSb.getOutPortName(), (DTensorDesc) origNode.getPortData(DBroadcastL2P.ofmapName));
        sg.addNode(broadcastSb);
        String broadcastOutPortName = broadcastSb.getOutPortName();

        DBox portMapOutNode = broadcastSb;
        String portMapOutPort = broadcastOutPortName;

        //Add MaskSubTensor
        int paddingInLastSimd = ((DTensorDesc) output).getSimdSize() - ((DSimdAxis) ((DTensorDesc) output).getLogicInfo().getSimdAxis().get(0)).lastVecNofElements;
        if(paddingInLastSimd != 0) {
            // The mask uses the output's SIMD size and SIMD axis, as does the padding measured on
            // the output.
            int simd = output.getSimdSize();
            int maskVal = DSimdAddZpConvert.calcMask(paddingInLastSimd, simd);
            int simdAxis = output.getSimdFirstDim();
            DTensorDesc broadcastSbOutSbData = (DTensorDesc) broadcastSb.getPortData(broadcastOutPortName);
            int nofVectorsInSimdAxis = ((DTensorDesc) broadcastSb.getPortData(broadcastOutPortName)).getShape().get(simdAxis);
            int subTensorSize = (nofVectorsInSimdAxis == 1) ? nofVectorsInSimdAxis : 1;
            MaskSubTensorForBigConvertorBox maskSubTensorSb = new MaskSubTensorForBigConvertorBox("MaskSubTensor", broadcastSbOutSbData, maskVal, subTensorSize, simdAxis);
            maskSubTensorSb.setInputShapeBeforeSlices(output.getShape());
            maskSubTensorSb.setOutputShapeBeforeSlices(output.getShape());
            // All dims but the SIMD axis may be sliced or united.
            maskSubTensorSb.setListOfSliceableDimsAllBut1Dim(simdAxis);
            maskSubTensorSb.setListOfUnitableDimsAllBut1Dim(simdAxis);
            sg.addNode(maskSubTensorSb);
            // With the mask present, the broadcast box feeds it, and the mask's output becomes the
            // subgraph's output that the port map below points at.
            sg.addEdge(broadcastSb,maskSubTensorSb, new EdgeInfo(broadcastOutPortName,maskSubTensorSb.getInPortName()));
            portMapOutNode = maskSubTensorSb;
            portMapOutPort = maskSubTensorSb.getOutPortName();
        }

        Map<String,Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        // The in port is set to the original input descriptor before the port map routes the
        // original ifmap to it.
        broadcastSb.setInPort(broadcastSb.getInPortName(0), (DTensorDesc) origNode.getPortData(DBroadcastL2P.ifmapName));
        portMap.put(DBroadcastL2P.ifmapName, new Tuple2<>(broadcastSb, broadcastSb.getInPortName(0)));
        portMap.put(DBroadcastL2P.ofmapName,new Tuple2<>(portMapOutNode, portMapOutPort));
        NodeReplacer replaceNode = new NodeReplacer();
        // The graph returned by exec is inferred and returned, so inference runs after each
        // replacement rather than once at the end.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true,true);
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }

    /**
     * Returns true when the SIMD axis size differs between input and output, or when the two
     * logical SIMD axis lists differ. For example, input [1,1] and output [1,32] with SIMD axis 1
     * gives true. The axis index is taken from the input and used on both shapes.
     */
    public static boolean isFullBroadcast(DTensorDesc inDesc, DTensorDesc outDesc) {
        List<Integer> inShape = inDesc.getShape();
        List<Integer> outShape = outDesc.getShape();

        int simdAxis = inDesc.getSimdFirstDim();
        return !inShape.get(simdAxis).equals(outShape.get(simdAxis)) || !inDesc.getLogicInfo().getSimdAxis().equals(outDesc.getLogicInfo().getSimdAxis());
    }
}
