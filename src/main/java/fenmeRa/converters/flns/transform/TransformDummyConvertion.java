/*
 * Turns each FlnSb node of a graph into a single CpPermutIntSb carrying the same permutation and
 * simd parameters. exec wraps replaceAll with dumps of the input and output graphs. replaceAll
 * works on a copy of the graph and threads it through replaceOne for each FlnSb tag. replaceOne
 * builds a one-node subgraph, maps the FlnSb's input and output ports onto it, splices it in with
 * NodeReplacer and reruns shape inference.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.TransformL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class TransformDummyConvertion extends ConverterStage {

    /**
     * Protected, so only subclasses or code in the same package create this stage.
     */
    protected TransformDummyConvertion() {
        super("TrnasformConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph=replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of Trnasform2P Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected before any replacement; each iteration looks its node up again in the
        // graph returned by the previous replacement.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag: foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }


    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){
        NodeGraph sg = new NodeGraph();
        SbData input = (SbData)origNode.getPortData(TransformL2P.inputName);
        SbData output = (SbData)origNode.getPortData(TransformL2P.outputName);
        // Parameters are read from the FlnSb by name; the out-simd index comes from the key
        // "simdOutName".
        List<Integer> origPermuteIdxs = origNode.getParamData("permuteList").getIntList();
        int origsimdInIdx = origNode.getParamData("simdInIdx").getInt();
        int origsimdOutIdx = origNode.getParamData("simdOutName").getInt();
        int simdInOrigSize=origNode.getParamData("simdInLogicSize").getInt();
        boolean isExpVector=origNode.getParamData("isExpVector").getBoolean();

        CpPermutIntSb cpPermutIntSb = new CpPermutIntSb("copyPermuteInterleaver",input,origsimdInIdx,origsimdOutIdx,simdInOrigSize,origPermuteIdxs,isExpVector);
        // Shapes before slicing are stored on the node, and the slice parameter classes read them
        // back when computing memory increments.
        cpPermutIntSb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        cpPermutIntSb.setOutputShapeBeforeSlices(output.mant.getDimSizes());
        cpPermutIntSb.setMemConstraintsIdx(3);
        // Unitable and sliceable dims are derived from the input mant and the simd indices and
        // kept on the node for the later unite and slice stages.
        cpPermutIntSb.setListOfUnitableDims(TransformTools.getListOfUnitableDims(input.mant,origPermuteIdxs,origsimdInIdx,origsimdOutIdx));
        cpPermutIntSb.setListOfSliceableDims(TransformTools.getListOfSliceableDims(input.mant,origsimdInIdx,origsimdOutIdx));
        sg.addNode(cpPermutIntSb);
        // Keys are the FlnSb's port names and values are the new node and port each one is rewired
        // to; the replacer uses this map to reconnect edges.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        cpPermutIntSb.setInPort(cpPermutIntSb.getInPortName(0), (SbData)origNode.getPortData(TransformL2P.inputName));
        portMap.put(TransformL2P.inputName, new Tuple2(cpPermutIntSb,cpPermutIntSb.getInPortName(0)));
        cpPermutIntSb.setOutPort(cpPermutIntSb.getOutPortName(), (SbData)origNode.getPortData(TransformL2P.outputName));
        portMap.put(TransformL2P.outputName, new Tuple2(cpPermutIntSb,cpPermutIntSb.getOutPortName()));
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph,origNode,sg,portMap, true, true);
        // Shape inference runs over the whole replaced graph, so each replacement returns a fully
        // inferred graph.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
