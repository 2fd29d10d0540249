/*
 * Replaces each FlnSb node in a graph with a gather sub-graph and re-runs shape inference after
 * every replacement. replaceAll copies the input graph, collects the FlnSb tags once, and passes
 * the graph returned by each replaceOne call into the next, so later replacements see the earlier
 * ones. replaceOne builds a single GatherSb, except for two-dimension inputs, which go to
 * replaceOneOneDim. That method splits the input and indices on dimension 1, gathers, and unites
 * dimension 1 of the result. Port maps tie the original node's ifmap, "indices" and ofmap ports to
 * ports inside the new sub-graph.
 */
package converter.stages.fln.gather;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.GatherSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.GatherL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class GatherDummyConvertion extends ConverterStage {

    protected GatherDummyConvertion() {
        super("GatherDummyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of GatherDummyConvertion Fln");
        // Working on a copy leaves inGraph untouched, and the tag list is taken once before the
        // loop, so only FlnSb nodes present at the start are replaced.
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag: foundTags) {
            // The node is looked up by tag in the current outGraph because outGraph is reassigned
            // to whatever replaceOne returns on each pass.
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        SbData input = (SbData) origNode.getPortData(GatherL2P.ifmapName);
        // Only an input with exactly two dimensions takes the split, gather and unite path; any
        // other count of dimensions builds a plain GatherSb below.
        boolean inputIs1Dim = input.getNofDim() == 2;
        if (inputIs1Dim) return replaceOneOneDim(inGraph, origNode);
        SbData indices = (SbData) origNode.getPortData("indices");

        GatherSb gathersb = new GatherSb("gathersb", input, indices, origNode.getParams());

        // The pre-slice input and output shapes are stored on the node, and the sliceable and
        // unitable dimension lists are set with argument 1, for the reshape and slice steps that
        // GatherFlnConvert runs afterwards.
        gathersb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        gathersb.setOutputShapeBeforeSlices(gathersb.getOutPortData().mant.getDimSizes());
        gathersb.setListOfSliceableDimsAllBut1Dim(1);
        gathersb.setListOfUnitableDimsAllBut1Dim(1);

        sg.addNode(gathersb);

        // Keys are the original node's port names; GatherSb input port 0 receives the data and
        // input port 1 receives the indices.
        portMap.put(GatherL2P.ifmapName, new Tuple2(gathersb, gathersb.getInPortName(0)));
        portMap.put("indices", new Tuple2(gathersb, gathersb.getInPortName(1)));
        portMap.put(GatherL2P.ofmapName, new Tuple2(gathersb, gathersb.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        // NodeReplacer splices sg into the graph in place of origNode, following portMap; shape
        // inference then recomputes port data for the whole resulting graph.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }

    public NodeGraph replaceOneOneDim(NodeGraph inGraph, FlnSb origNode) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        SbData input = (SbData) origNode.getPortData(GatherL2P.ifmapName);
        SbData indices = (SbData) origNode.getPortData("indices");

        //Creating input split

        SplitDimSb splitTo2DimsInput = new SplitDimSb("splitTo2DimsInput",1, input.getDimSizes(1), input);
        // Dimension 1 of the input is split using its own size, input.getDimSizes(1).
        sg.addNode(splitTo2DimsInput);

        // The gather is built on the split's output data, not on the original input, so its shapes
        // follow the split.
        SbData inputToGather = (SbData) splitTo2DimsInput.getPortData(SplitDimSb.outPort);

        // Creating indices Split

        SplitDimSb splitTo2DimsIndices = new SplitDimSb("splitTo2DimsIndices",1, indices.getDimSizes(1), indices);
        sg.addNode(splitTo2DimsIndices);

        SbData indicesToGather = (SbData) splitTo2DimsIndices.getPortData(SplitDimSb.outPort);

        // The outer ifmap and indices ports now enter the two split nodes rather than the gather.
        portMap.put(GatherL2P.ifmapName, new Tuple2(splitTo2DimsInput, SplitDimSb.inPort));
        portMap.put("indices", new Tuple2(splitTo2DimsIndices, SplitDimSb.inPort));

        GatherSb gathersb = new GatherSb("gathersb", inputToGather, indicesToGather, origNode.getParams());

        sg.addEdge(splitTo2DimsInput, gathersb, new EdgeInfo(SplitDimSb.outPort, gathersb.getInPortName(0)));
        sg.addEdge(splitTo2DimsIndices, gathersb, new EdgeInfo(SplitDimSb.outPort, gathersb.getInPortName(1)));

        // The pre-slice shape comes from the split output, the data the gather actually receives.
        gathersb.setInputShapeBeforeSlices(inputToGather.mant.getDimSizes());
        gathersb.setOutputShapeBeforeSlices(gathersb.getOutPortData().mant.getDimSizes());
        gathersb.setListOfSliceableDimsAllBut1Dim(1);
        gathersb.setListOfUnitableDimsAllBut1Dim(1);

        sg.addNode(gathersb);

        // Dimension 1 of the gather output is united; this node's out port, not the gather's,
        // becomes the original ofmap.
        UniteDimSb uniteTo2DimsOfmap = new UniteDimSb("uniteTo2DimsOfmap",1, gathersb.getOutPortData());
        sg.addNode(uniteTo2DimsOfmap);

        sg.addEdge(gathersb,uniteTo2DimsOfmap, new EdgeInfo(gathersb.getOutPortName(), UniteDimSb.inPort));

        portMap.put(GatherL2P.ofmapName, new Tuple2(uniteTo2DimsOfmap, UniteDimSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // Same splice and shape inference as in replaceOne, using the larger three-stage
        // sub-graph.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }

}
