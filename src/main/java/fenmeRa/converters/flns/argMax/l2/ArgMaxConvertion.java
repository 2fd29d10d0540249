/*
 * Replaces each FlnSb node in a graph with an ArgMaxSb followed by a ReshapeSb, so the later
 * argmax size-constraint stages have an ArgMaxSb to work on. exec hands the graph to writeInGraph,
 * runs replaceAll and hands the result to writeOutGraph. replaceAll threads the graph through
 * replaceOne once per FlnSb tag. replaceOne builds the two-node subgraph, splices it in place of
 * the original node with NodeReplacer and reruns shape inference. The ArgMaxSb also gets the dims
 * it may unite or slice, which are indexed with a +1 offset from the axis and SIMD indices read
 * off the original node.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ArgMaxSb;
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

import network.parser.logicToPhysical.flnL2P.common.ArgMaxL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ArgMaxConvertion extends ConverterStage {
    public ArgMaxConvertion() {
        super("ConcatConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }


    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of ArgMaxL2P Fln");
        // Works on a copy of inGraph. Each replaceOne returns a new graph, so each tag is looked
        // up in the latest graph rather than in the input.
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, before any replacement. Every FlnSb found is then read through
        // ArgMaxL2P port and parameter names.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * Returns one group of dims that may be united: each dim from 1 up, except the argmax dim
     * (dimIdx + 1) and the SIMD dim (simdIdx + 1). For [1,8,16,4] with dimIdx 0 and simdIdx 2,
     * dims 1 and 3 are excluded, giving [[2]]. Dim 0 is never included.
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx, int simdIdx) {
        List<Integer> unitableList = new ArrayList<>();
        for(int i = 1 ; i < ( inDims.getNumOfDim() ) ; i++) {
            if (i != dimIdx + 1 && i != simdIdx + 1) {
                unitableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * Returns each dim from 1 up except the argmax dim dimIdx + 1, so the SIMD dim stays
     * sliceable. For [1,8,16,4] with dimIdx 0 it gives [2,3].
     */
    private List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx, int simdIdx) {
        List<Integer> sliceableList = new ArrayList<>();
        for(int i = 1 ; i < ( inDims.getNumOfDim() ) ; i++) {
            if (i != dimIdx + 1) {
                sliceableList.add(i);
            }
        }
        return sliceableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        NodeGraph sg = new NodeGraph();
        SbData input = (SbData) origNode.getPortData(ArgMaxL2P.ifmapName);
        SbData output = (SbData) origNode.getPortData(ArgMaxL2P.ofmapName);
        int axis = origNode.getParamData(ArgMaxL2P.axisName).getInt();
        // The ArgMaxSb is built on the original input data with the axis and with the simdInIdx,
        // simdOutPhySize and simdInLogicSize parameters of the original node.
        ArgMaxSb sizeConstrainsb = new ArgMaxSb("sizeConstrainsb", input, axis,
                origNode.getParamData("simdInIdx").getInt(),
                origNode.getParamData("simdOutPhySize").getInt(),
                origNode.getParamData("simdInLogicSize").getInt());

        // Carries numToAddWhenMovingFrom8bTo16b over from the original node.
        sizeConstrainsb.setParamData("numToAddWhenMovingFrom8bTo16b",origNode.getParamData("numToAddWhenMovingFrom8bTo16b"));

        // Reads the same axis parameter as axis. The helpers below shift it by one to index the
        // dims of input.mant.
        int dimIdx = origNode.getParamData(ArgMaxL2P.axisName).getInt();
        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.mant,dimIdx,origNode.getParamData("simdInIdx").getInt()));
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.mant,dimIdx,origNode.getParamData("simdInIdx").getInt()));
        // Records the input dims as they are before any slicing stage runs.
        sizeConstrainsb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        // Before slicing, the output keeps the input sizes except the argmax dim (axis + 1), which
        // becomes 1. For example, [1,8,16,4] with axis 0 gives [1,1,16,4].
        List<Integer> outputShape = new ArrayList<>(input.mant.getDimSizes());
        if (outputShape.size() > dimIdx + 1) {
            outputShape.set(dimIdx + 1, 1);
        }
        sizeConstrainsb.setOutputShapeBeforeSlices(outputShape);
        sg.addNode(sizeConstrainsb);
        // Binds the ArgMaxSb's first in port to the original node's ifmap data.
        sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0), (SbData) origNode.getPortData(ArgMaxL2P.ifmapName));
        // Reshapes the ArgMaxSb output to the original output's dims, so the ofmap leaving the
        // subgraph has the shape the original node had.
        ReshapeSb reshapeSb = new ReshapeSb("remove1", sizeConstrainsb.getOutPortData(), output.mant.getDimSizes());
        sg.addNode(reshapeSb);
        sg.addEdge(sizeConstrainsb, reshapeSb, new EdgeInfo(sizeConstrainsb.getOutPortName(), ReshapeSb.inPort));

        // Maps the original node's port names to the subgraph's boundary ports: ifmap to the
        // ArgMaxSb input and ofmap to the ReshapeSb output. NodeReplacer uses this map to
        // reconnect the outer edges.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(ArgMaxL2P.ifmapName, new Tuple2<>(sizeConstrainsb, sizeConstrainsb.getInPortName(0)));
        portMap.put(ArgMaxL2P.ofmapName, new Tuple2<>(reshapeSb, ReshapeSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap,true,true);
        // Shape inference runs over the whole new graph after each replacement, so the next
        // replaceOne call sees inferred shapes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
