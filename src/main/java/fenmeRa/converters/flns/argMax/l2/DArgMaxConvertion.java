/*
 * Replaces each FlnBox in a graph with an ArgMaxBox on the same input. When the ArgMaxBox output
 * has more than one dim, a UniteDimBox follows it. replaceAll threads the graph through replaceOne
 * once per FlnBox tag, and the tags are collected up front. replaceOne builds the subgraph,
 * splices it in with NodeReplacer and reruns descriptor inference. Unlike the ArgMaxSb path, the
 * axis and SIMD indices here index the shape directly, with no +1 offset.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DArgMaxL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DArgMaxConvertion extends ConverterStage {
    public DArgMaxConvertion() {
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
        // Works on a copy of inGraph. Each replaceOne returns a new graph, which the next tag is
        // looked up in.
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for (String tag : foundTags) {
            FlnBox curNode = (FlnBox)  outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * Returns one group: each dim from 1 up except dimIdx and simdIdx. For [1,8,16,4] with dimIdx
     * 1 and simdIdx 3 it gives [[2]]. Dim 0 is never included.
     */
    private List<List<Integer>> getListOfUnitableDims(List<Integer> inDims, int dimIdx, int simdIdx) {
        List<Integer> unitableList = new ArrayList<>();
        for(int i = 1 ; i < ( inDims.size() ) ; i++) {
            if (i != dimIdx  && i != simdIdx) {
                unitableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * Each dim from 1 up except dimIdx. For [1,8,16,4] with dimIdx 1 it gives [2,3], so the SIMD
     * dim stays sliceable.
     */
    private List<Integer> getListOfSliceableDims(List<Integer> inDims, int dimIdx, int simdIdx) {
        List<Integer> sliceableList = new ArrayList<>();
        for(int i = 1 ; i < ( inDims.size() ) ; i++) {
            if (i != dimIdx) {
                sliceableList.add(i);
            }
        }
        return sliceableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {
        NodeGraph sg = new NodeGraph();
        DTensorDesc input = (DTensorDesc) origNode.getPortData(DArgMaxL2P.ifmapName);
        int axis = origNode.getParamData(DArgMaxL2P.axisName).getInt();
        // The SIMD index is the axis of the first entry in the input's SIMD axis list, so that
        // list must not be empty.
        int simdInIdx = ((DSimdAxis) input.getLogicInfo().getSimdAxis().get(0)).axis;
        ArgMaxBox sizeConstrainsb = new ArgMaxBox("sizeConstrainsb", input, axis);

        // Sets the output's memory increments to the dim distances that Shape computes from the
        // output's own shape.
        sizeConstrainsb.getOutPortData().getMemInfo().setMemInc(new Shape(sizeConstrainsb.getOutPortData().getShape()).getDimDistances());

        int dimIdx = origNode.getParamData(DArgMaxL2P.axisName).getInt();
        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.getShape(),dimIdx, simdInIdx));
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.getShape(),dimIdx,simdInIdx));
        sizeConstrainsb.setInputShapeBeforeSlices(input.getShape());
        // The output before slicing keeps the input sizes with the argmax axis set to 1. For example,
        // [1,8,16,4] with axis 1 gives [1,1,16,4].
        List<Integer> outputShape = new ArrayList<>(input.getShape());
        if (outputShape.size() > dimIdx) {
            outputShape.set(dimIdx, 1);
        }
        sizeConstrainsb.setOutputShapeBeforeSlices(outputShape);
        sg.addNode((Node) sizeConstrainsb);
        // Binds the ArgMaxBox's first in port to the original node's ifmap descriptor.
        sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0), (DTensorDesc) origNode.getPortData(DArgMaxL2P.ifmapName));

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(DArgMaxL2P.ifmapName, new Tuple2(sizeConstrainsb, sizeConstrainsb.getInPortName(0)));


        // With more than one output dim, a UniteDimBox with argument 0 follows the ArgMaxBox and
        // provides the ofmap. A one-dim output is exposed directly from the ArgMaxBox.
        if (sizeConstrainsb.getOutPortData().getShape().size() > 1){
            UniteDimBox uniteBox = new UniteDimBox("remove1", 0, sizeConstrainsb.getOutPortData());
            sg.addNode((Node) uniteBox);
            sg.addEdge((Node) sizeConstrainsb, (Node) uniteBox, new EdgeInfo(sizeConstrainsb.getOutPortName(), uniteBox.getInPortName()));
            portMap.put(DArgMaxL2P.ofmapName, new Tuple2(uniteBox, uniteBox.getOutPortName()));

        } else {
            portMap.put(DArgMaxL2P.ofmapName, new Tuple2(sizeConstrainsb,sizeConstrainsb.getOutPortName()));
        }
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, (Node) origNode, sg, portMap,true,true);
        // Descriptor inference runs over the whole new graph after each replacement.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }
}
