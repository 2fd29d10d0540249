/*
 * Replaces every ReduceSb node in a graph with a subgraph. The subgraph has an input placeholder
 * feeding a SumAbsSquaredSb, and the reduce advisor's tightAndSqrt step then builds on it before
 * it is spliced in where the original node stood. exec writes the incoming graph, runs replaceAll,
 * and writes the result. replaceAll gathers the matching tags up front and replaces one node at a
 * time, so each replacement sees the graph left by the previous one. replaceOne moves the reduce
 * parameters and port data from the old node onto the new blocks.
 */
package converter.stages.fln.reducesum;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.SumAbsSquaredSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ReduceSumTightBeforLut extends ConverterStage {

    /**
     * Equals 16384, that is 2 to the 14th, computed through Math.pow and cast to int.
     */
    private static int BIG_DIM_LIMIT = (int) Math.pow(2, 14);

    public ReduceSumTightBeforLut() {
        super("ReduceSumTightBeforLut");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of Tight Before Lut");
        // Replacements are applied to a new NodeGraph built from inGraph, and each one is threaded
        // through outGraph.
        NodeGraph outGraph = new NodeGraph(inGraph);


        // Tags are gathered before any replacement, so the loop walks a fixed list while the graph
        // changes under it. Each tag is looked up again in the current graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ReduceSb.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            ReduceSb curNode = (ReduceSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, ReduceSb origNode) {

        List<Integer> dimsList = origNode.getParamData(ReduceSb.dimsList).getIntList();
        int expIn = origNode.getParamData(ReduceSb.expIn).getInt();
        int expOut = origNode.getParamData(ReduceSb.expOut).getInt();
        int expNF = origNode.getParamData(ReduceSb.expNF).getInt();
        int nofElementsSum = origNode.getParamData(ReduceSb.nofElementsSum).getInt();
        int nofVectorsSum = origNode.getParamData(ReduceSb.nofVectorsSum).getInt();
        boolean unsigned = origNode.getParamData(ReduceSb.unsigned).getBoolean();
        boolean keepDims = origNode.getParamData(ReduceSb.keepDims).getBoolean();
        String funcName = origNode.getParamData(ReduceSb.funcName).getString();
        SbData input = (SbData) origNode.getPortData(origNode.getInPortName());
        SbData lut = (SbData) origNode.getPortData(ReduceSb.lutPort);

        // Keys are port names of the original ReduceSb, and values are the node and port inside sg
        // that take over that connection. tightAndSqrt receives both the map and sg, so it can
        // extend them.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        NodeGraph sg = new NodeGraph();

        PlaceHolderSb inputPH = new PlaceHolderSb("input_Ph", input);
        sg.addNode(inputPH);
        portMap.put(origNode.getInPortName(), new Tuple2(inputPH, PlaceHolderSb.inPort));

        // Built from the same reduce parameters as the original node, plus its SIMD index and its
        // simdInLogicSize parameter.
        SumAbsSquaredSb sumAbsSquared = new SumAbsSquaredSb("sumAbsSquared", input, dimsList, keepDims, expIn, expOut,
                nofElementsSum, nofVectorsSum, unsigned, funcName,
                origNode.getSimdIdx(), origNode.getParamData("simdInLogicSize").getInt());
        sumAbsSquared.setMemConstraintsIdx( origNode.getMemConstraintsIdx());
        // The output shape is computed from the constructor arguments first, and only then is the
        // original node's full parameter set copied onto the block.
        sumAbsSquared.calcOutputShape();
        sumAbsSquared.setParamData(origNode.getParams());
        sg.addNode(sumAbsSquared);
        sg.addEdge(inputPH, sumAbsSquared, new EdgeInfo(PlaceHolderSb.outPort, sumAbsSquared.getInPortName()));


        Provider.converterProvider.getReduceAdvisor().tightAndSqrt(
                sg, portMap,
                origNode, sumAbsSquared, lut,
                expIn, expNF,
                unsigned, funcName, nofElementsSum, expOut);


        NodeReplacer replaceNode = new NodeReplacer();
        // changeInGraph is called on the class with inGraph, which is then returned itself, so the
        // caller's graph object is the one that changes.
        NodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }
}
