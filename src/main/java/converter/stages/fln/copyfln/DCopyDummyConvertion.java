/*
 * Rewrites each FlnBox node in the graph as a small subgraph built around a CopySizeConstrainBox.
 * A ReshapeDummyBox is added after it when the input and output differ in shape or simd axis. exec
 * wraps replaceAll with graph dumps before and after. replaceAll collects the FlnBox tags once,
 * then calls replaceOne for each tag, passing the graph returned by each replacement into the next
 * one. replaceOne builds the subgraph and maps the original ports onto it, then splices it in with
 * NodeReplacer and reruns descriptor inference; when a reshape was added, it also hands the graph
 * to DReplaceReshapeBoxConvert.
 */
package converter.stages.fln.copyfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DReplaceReshapeBoxConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.ReshapeDummyBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DCopyL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Replaces every copy fln with a size constrain box, followed by a reshape when the copy changes shape or simd axis
 */
public class DCopyDummyConvertion extends ConverterStage {

    protected DCopyDummyConvertion() {super("CopyConvertion");}


    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {

        TestOptions.getInstance().logger.info("Starting Convertion of CopyL2P Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());

        //convert all copy nodes one by one
        for(String tag : foundTags) {
            // The node is looked up by tag in the current outGraph, because each replaceOne
            // returns a new graph and the tags were gathered before any replacement.
            FlnBox curNode = (FlnBox)outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    /**
     * Returns a one-element list holding the indices of dimensions that have zero pre-padding and
     * zero post-padding. For example, prePad [0,1,0] and postPad [0,0,0] give [[0,2]]. Both pad
     * lists must be at least as long as inDims, or get throws.
     */
    private List<List<Integer>> getListOfUnitableDims(List<Integer> inDims, List<Integer> prePad, List<Integer> postPad) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.size(); i++) {
            if ( prePad.get(i) == 0 && postPad.get(i) == 0)
                unitableList.add(i);
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * Offers every input dimension for slicing: a 3-d shape gives [0,1,2], and an empty shape
     * gives an empty list.
     */
    private List<Integer> getListOfSliceableDims(List<Integer> inDims) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.size(); i++) {
                unitableList.add(i);
        }
        return unitableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {

        NodeGraph sg = new NodeGraph();

        //create copy command
        DTensorDesc input = (DTensorDesc)origNode.getPortData(DCopyL2P.ifmapName);
        DTensorDesc output = (DTensorDesc)origNode.getPortData(DCopyL2P.ofmapName);

        CopySizeConstrainBox sizeConstrainsb = new CopySizeConstrainBox("sizeConstrainsb", input, true, true);
        // The output's memory increments are set to the dimension distances of the box's own
        // output shape.
        sizeConstrainsb.getOutPortData().getMemInfo().setMemInc(new Shape(sizeConstrainsb.getOutPortData().getShape()).getDimDistances());
        // Both before-slice shapes are the input shape; any shape change made by the copy is
        // carried by the reshape box added below.
        sizeConstrainsb.setInputShapeBeforeSlices(input.getShape());
        sizeConstrainsb.setOutputShapeBeforeSlices(input.getShape());
        sizeConstrainsb.setMaxNumOfDim(1);

        //add all params in the op to the size constrain box
        for(String paramName : origNode.getParams().keySet()) {
            // Every parameter of the original op is carried over, so later stages working on the
            // size constrain box still see them.
            sizeConstrainsb.setParamData(paramName, origNode.getParamData(paramName));
        }

        // For example, input [4,8] with output [32] is a reshape copy. Equal shapes and equal simd
        // axes are not, and no reshape box is added.
        boolean copyIsReshape = ( !(input.getShape().equals(output.getShape())) || (!input.getLogicInfo().getSimdAxis().equals(output.getLogicInfo().getSimdAxis())));

        //-----------reshape input and out to identical dims------------
        ReshapeDummyBox reshapeBox = new ReshapeDummyBox("reshapeForCopy", sizeConstrainsb.getOutPortData(), output);

        if (copyIsReshape) {
            // The reshape box is always constructed, but it enters the subgraph, with its edge
            // from the size constrain box, only in the reshape case.
            sg.addNode(reshapeBox);
            sg.addEdge(sizeConstrainsb,reshapeBox,new EdgeInfo(sizeConstrainsb.getOutPortName(), reshapeBox.getInPortName()));
        }

        //----------add slice and reshapes if needed-------------
        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.getShape(), input.getLogicInfo().getPrePad(), input.getLogicInfo().getPostPad()));
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.getShape()));
        sg.addNode(sizeConstrainsb);


        // -----------map ports --------------------------

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // add input port to copy
        sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0), (DTensorDesc)origNode.getPortData(DCopyL2P.ifmapName));

        // Keys are the original node's port names; each value names the node and port in sg that
        // takes over that outer connection.
        portMap.put(DCopyL2P.ifmapName, new Tuple2(sizeConstrainsb, sizeConstrainsb.getInPortName(0)));

        //set output port of copy
        if (copyIsReshape) {
            // In the reshape case the box's output takes the descriptor of the reshape box's input
            // port, and the outer ofmap connection moves to the reshape box's output port.
            sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (DTensorDesc)reshapeBox.getPortData(reshapeBox.getInPortName()));
            portMap.put(DCopyL2P.ofmapName, new Tuple2<>(reshapeBox, reshapeBox.getOutPortName()));
        }
        else {
            sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (DTensorDesc)origNode.getPortData(DCopyL2P.ofmapName));
            portMap.put(DCopyL2P.ofmapName, new Tuple2<>(sizeConstrainsb, sizeConstrainsb.getOutPortName()));
        }

        //replace original node with newly composed graph
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

        // Inference runs over the whole spliced graph, so descriptors of the new nodes are derived
        // in their final surroundings.
        NodeGraph outGraph = InferenceBoxes.descInference(newGraph);

        if (copyIsReshape) {
            DReplaceReshapeBoxConvert replaceReshape = new DReplaceReshapeBoxConvert();
            // Reshape boxes are replaced only when one was inserted for this copy.
            outGraph = replaceReshape.replaceReshapeBox(outGraph);
        }

        return outGraph;
    }

}
