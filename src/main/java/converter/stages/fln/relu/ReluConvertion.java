/*
 * Turns every FlnSb in a graph into a single ReluSb that carries the relu parameters and the input
 * data, then reruns shape inference. replaceAll gathers FlnSb tags first and calls replaceOne for
 * each, passing the graph returned by one replacement on to the next. replaceOne records all input
 * dims as unitable and sliceable, and records the input and output dim sizes before any slicing.
 */
package converter.stages.fln.relu;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.ReluSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ReluL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ReluConvertion extends ConverterStage {

    public ReluConvertion() {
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

        // Tags are gathered before any replacement, and each one is looked up again in the current
        // graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    // all dims form a single unitable group
    private List<List<Integer>> getListOfUnitableDims(Shape inDims) {
        // The rank comes from getNumOfDim, so a 4-dim shape gives [[0, 1, 2, 3]] and a 0-dim shape
        // gives [[]].
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.getNumOfDim(); i++) {
            unitableList.add(i);
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    // every dim is sliceable
    private List<Integer> getListOfSliceableDims(Shape inDims) {
        // Holds indices 0 to rank minus 1, e.g. [0, 1, 2] for a 3-dim shape.
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.getNumOfDim(); i++) {
            unitableList.add(i);
        }
        return unitableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        SbData ifmap = (SbData) origNode.getPortData(ReluL2P.ifmapName);
        SbData ofmap = (SbData) origNode.getPortData(ReluL2P.ofmapName);
        // The unsigned output flag comes from a node parameter, not from the output data.
        Boolean isOutput8U = origNode.getParamData("isOutputUnsignedName").getBoolean();
        NodeGraph sg = new NodeGraph();
        String func = origNode.getParamData("funcName").toString();
        int reluThHigh = origNode.getParamData("reluThHighName").getInt();
        int alpha = origNode.getParamData("alphaName").getInt();
        int alphaShift = origNode.getParamData("alphaShift").getInt();
        int inputShift = origNode.getParamData("inputShift").getInt();
        Double shiftMlOut = origNode.getParamData("mlOutName").getDouble();

        // shiftMlOut is cut to an int by intValue, which truncates toward zero: 2.9 becomes 2.
        ReluSb reluSb = new ReluSb("relu", ifmap, reluThHigh, alpha, alphaShift, inputShift, func, isOutput8U, shiftMlOut.intValue());

        reluSb.setListOfUnitableDims(getListOfUnitableDims(ifmap.mant));
        reluSb.setListOfSliceableDims(getListOfSliceableDims(ifmap.mant));
        // The shapes before slicing are the dim sizes of the mant shapes of the original input and
        // output data.
        reluSb.setInputShapeBeforeSlices(ifmap.mant.getDimSizes());
        reluSb.setOutputShapeBeforeSlices(ofmap.mant.getDimSizes());


        sg.addNode(reluSb);

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // The original node's input and output port names map onto the ReluSb's single input and
        // output ports, so outer edges reconnect to it.
        portMap.put(ReluL2P.ifmapName, new Tuple2<Node, String>(reluSb, reluSb.getInPortName()));
        portMap.put(ReluL2P.ofmapName, new Tuple2<Node, String>(reluSb, reluSb.getOutPortName()));


        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        // Shape inference runs over the whole graph after every single replacement.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);


        return inferedGraph;
    }
}
