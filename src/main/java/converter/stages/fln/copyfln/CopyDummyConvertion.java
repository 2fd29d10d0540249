/*
 * Turns each FlnSb node into a CopySizeConstriansSb node, followed by a ReshapeSb when input and
 * output shapes differ. Later stages can then reshape, slice and replace the size-constrained
 * copy. replaceAll collects FlnSb tags on a copy of the graph and replaces the nodes one at a
 * time. replaceOne builds a small subgraph, maps the original ifmap and ofmap ports onto it, swaps
 * it in through NodeReplacer, and reruns shape inference. The protected constructor limits
 * creation to this package and to subclasses.
 */
package converter.stages.fln.copyfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.CopyL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class CopyDummyConvertion extends ConverterStage {

    protected CopyDummyConvertion() {
        super("CopyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph graph) {
        TestOptions.getInstance().logger.info("Starting Convertion of CopyL2P Fln");

        NodeGraph outGraph = new NodeGraph(graph);
        // Every FlnSb node is treated as a copy. Each replacement returns a new graph, which
        // becomes outGraph, so later tag lookups search the updated graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    /**
     * Returns one group holding every dimension index. For example, a 3-D shape gives [[0,1,2]],
     * so all dimensions may be united together.
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims) {
        List<Integer> unitableList = new ArrayList<>();
        for(int i=0; i<inDims.getNumOfDim(); i++) {
            unitableList.add(i);
        }

        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);

        return listOfUnitableDims;
    }
    /**
     * Returns every dimension index, for example [0,1,2] for a 3-D shape, so any dimension may be
     * sliced.
     */
    private List<Integer> getListOfSliceableDims(Shape inDims) {
        List<Integer> unitableList = new ArrayList<>();
        for(int i=0; i<inDims.getNumOfDim(); i++) {
            unitableList.add(i);
        }

        return unitableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        NodeGraph sg = new NodeGraph();

        SbData input = (SbData) origNode.getPortData(CopyL2P.ifmapName);
        SbData output = (SbData) origNode.getPortData(CopyL2P.ofmapName);
        CopySizeConstriansSb sizeConstrainsb = new CopySizeConstriansSb("sizeConstrainsb", input, true, true);
        // The full input and output sizes are recorded before any slicing, so later slice stages
        // still know the original shapes.
        sizeConstrainsb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        sizeConstrainsb.setOutputShapeBeforeSlices(output.mant.getDimSizes());
        // Every parameter of the original node is carried over by name.
        for (String paramName : origNode.getParams().keySet()){
            sizeConstrainsb.setParamData(paramName, origNode.getParamData(paramName));
        }

        // The input and output mant descriptors are compared. Unequal ones, such as 4x6 in and 24
        // out, make the copy also a reshape.
        boolean copyIsReshape = !input.getMant().equals(output.getMant());

        // The reshape node is always built, but it joins the subgraph only when the shapes differ;
        // its target is the output's dimension sizes.
        ReshapeSb reshapeSb = new ReshapeSb("reshapeForCopy",sizeConstrainsb.getOutPortData(),output.getMant().getDimSizes());
        if(copyIsReshape) {
            sg.addNode(reshapeSb);
            sg.addEdge(sizeConstrainsb,reshapeSb, new EdgeInfo(sizeConstrainsb.getOutPortName(),ReshapeSb.inPort));
        }

        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.mant));
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.mant));
        sg.addNode(sizeConstrainsb);

        // add port map
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The new node's input takes the original ifmap data, so inference starts from the same
        // tensor.
        sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0),(SbData) origNode.getPortData(CopyL2P.ifmapName));
        portMap.put(CopyL2P.ifmapName, new Tuple2<>(sizeConstrainsb, sizeConstrainsb.getInPortName(0)));

        // The ofmap port maps to the last node of the subgraph: the reshape when one exists,
        // otherwise the size-constraint node itself.
        if(copyIsReshape) {
            reshapeSb.setOutPort(ReshapeSb.outPort,(SbData) origNode.getPortData(CopyL2P.ofmapName));
            portMap.put(CopyL2P.ofmapName, new Tuple2<>(reshapeSb, ReshapeSb.outPort));
        }
        else {
            sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(),(SbData) origNode.getPortData(CopyL2P.ofmapName));
            portMap.put(CopyL2P.ofmapName, new Tuple2<>(sizeConstrainsb, sizeConstrainsb.getOutPortName()));
        }

        NodeReplacer replaceNode = new NodeReplacer();
        // exec returns a new graph, and shape inference then runs after every single replacement.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap,true,true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
