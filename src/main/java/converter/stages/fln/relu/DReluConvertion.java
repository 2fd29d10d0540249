/*
 * Turns every FlnBox in a graph into a single ReluBox that carries the relu parameters and the
 * input and output tensor descriptors, then reruns descriptor inference. replaceAll gathers FlnBox
 * tags first and calls replaceOne for each, feeding the graph returned by one replacement into the
 * next. replaceOne also places the ReluBox output in the L2 memory bank. It records every input
 * dim as unitable and sliceable, along with the input and output shapes before any slicing.
 */
package converter.stages.fln.relu;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.ReluBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DReluL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DReluConvertion extends ConverterStage {

    public DReluConvertion() {
        super("ReluConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Relu Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    // all dims form a single unitable group
    private List<List<Integer>> getListOfUnitableDims(List<Integer> inDims) {
        // Only the rank of inDims matters, not its values: rank 3 gives [[0, 1, 2]], and an empty
        // list gives one empty group [[]].
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.size(); i++) {
            unitableList.add(i);
        }

        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);

        return listOfUnitableDims;
    }

    // every dim is sliceable
    private List<Integer> getListOfSliceableDims(List<Integer> inDims) {
        // Returns every index from 0 to rank minus 1, so rank 3 gives [0, 1, 2] and an empty input
        // gives an empty list.
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.size(); i++) {
            unitableList.add(i);
        }

        return unitableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {

        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(DReluL2P.ifmapName);
        DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(DReluL2P.ofmapName);
        Boolean isOutputUnsigned = ofmap.getQinfo().isUnsigned();
        NodeGraph sg = new NodeGraph();
        String func = origNode.getParamData("funcName").toString();
        int reluThHigh = origNode.getParamData("reluThHighName").getInt();
        int alpha = origNode.getParamData("alphaName").getInt();
        int alphaShift = origNode.getParamData("alphaShift").getInt();
        int inputShift = origNode.getParamData("inputShift").getInt();
        // Read as a Double and cut to an int by intValue in the constructor call, which truncates
        // toward zero: 3.7 becomes 3, and -3.7 becomes -3.
        Double shiftMlOut = origNode.getParamData("mlOutName").getDouble();


        // The unsigned flag passed here is read straight from the output descriptor's quantization
        // info.
        ReluBox reluSb = new ReluBox("relu", ifmap, reluThHigh, alpha, alphaShift, inputShift, func, shiftMlOut.intValue(), ofmap.getQinfo().isUnsigned());

        // The output port's memory bank is set to L2 before the box enters the subgraph.
        reluSb.getOutPortData().getMemInfo().setMemBank(MemBankNames.L2);
        reluSb.setListOfUnitableDims(getListOfUnitableDims(ifmap.getShape()));
        reluSb.setListOfSliceableDims(getListOfSliceableDims(ifmap.getShape()));
        // The shapes before slicing come straight from the original ifmap and ofmap descriptors.
        reluSb.setInputShapeBeforeSlices(ifmap.getShape());
        reluSb.setOutputShapeBeforeSlices(ofmap.getShape());


        sg.addNode((Node) reluSb);

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // Both outer ports of the FlnBox map onto the single input and output ports of the
        // ReluBox, so edges on either side reconnect to it.
        portMap.put(DReluL2P.ifmapName, new Tuple2<Node, String>(reluSb, reluSb.getInPortName()));
        portMap.put(DReluL2P.ofmapName, new Tuple2<Node, String>(reluSb, reluSb.getOutPortName()));


        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, (Node) origNode, sg, portMap);
        // Descriptor inference runs over the whole graph after every single replacement, not once
        // at the end.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);


        return inferedGraph;
    }

}
