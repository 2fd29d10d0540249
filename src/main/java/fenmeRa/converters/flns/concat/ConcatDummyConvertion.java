/*
 * Turns every `FlnSb` node into a single `ConcatSizeConstrainsSb` that carries the same concat
 * parameters. The concat and SIMD indices are shifted up by one, and the node records which
 * dimensions later stages may unite or slice, plus the input and output shapes before slicing.
 * Ports map one to one, and shape inference runs after each replacement. Each node found is
 * treated as a concat and must hold every parameter that `replaceOne` reads.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConcatL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ConcatDummyConvertion extends ConverterStage {

    protected ConcatDummyConvertion() {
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
        TestOptions.getInstance().logger.info("Starting Convertion of ConcatL2P Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        // Tags are collected once, and each node is fetched from the graph produced by the
        // previous replacement.
        for (String tag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * One group holding every dimension except the concat one, e.g. 4 dimensions with `dimIdx` 2
     * give [[0, 1, 3]].
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.getNumOfDim(); i++) {
            if (i != dimIdx)
                unitableList.add(i);
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * The same indices as a flat list, e.g. [0, 1, 3]; the concat dimension itself is never sliced
     * here.
     */
    private List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.getNumOfDim(); i++) {
            if (i != dimIdx)
                unitableList.add(i);
        }
        return unitableList;
    }


    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){

        int nofInputs = origNode.getParamData("nofInputs").getInt();
        List<Integer> overlapList = origNode.getParamData("overlapList").getIntList();
        List<Integer> nofElementsList = origNode.getParamData("nofElementsList").getIntList();
        List<Integer> mantShiftList = origNode.getParamData("mantShiftList").getIntList();
        // The stored index is one lower than the one the size-constraint box works with;
        // `ConcatConvertion.getOverlap` subtracts the 1 again before comparing.
        int dimIdx = origNode.getParamData("dimIdx").getInt() + 1;
        List<Integer> unsigned2SignedList = origNode.getParamData("unsigned2SignedListName").getIntList();
        int simdIndex = origNode.getParamData("simdOutIdx").getInt() + 1;
        int outNofElementsInSimd = origNode.getParamData("outNofElementsInSimd").getInt();
        // Input 0's shape stands for all inputs when listing united and sliced dimensions and when
        // recording the shape before slicing.
        SbData ifmap = (SbData) origNode.getPortData(ConcatL2P.inputName + "0");
        SbData ofmap = (SbData) origNode.getPortData(ConcatL2P.outputName);

        NodeGraph sg = new NodeGraph();
        ConcatSizeConstrainsSb sizeConstrainsb = new ConcatSizeConstrainsSb("ConcatSizeConstrainsSb", dimIdx, nofInputs, overlapList, nofElementsList, mantShiftList, unsigned2SignedList, simdIndex, outNofElementsInSimd);
        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(ifmap.mant, dimIdx));
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(ifmap.mant, dimIdx));
        sizeConstrainsb.setInputShapeBeforeSlices(ifmap.mant.getDimSizes());
        sizeConstrainsb.setOutputShapeBeforeSlices(ofmap.mant.getDimSizes());
        sg.addNode(sizeConstrainsb);
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();


        // Each input's data is put on the matching new port, and the original port name is mapped
        // to it so outside edges reconnect.
        for (int i = 0; i < nofInputs; i++) {
            sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(i), (SbData) origNode.getPortData(ConcatL2P.inputName + i));
            portMap.put(ConcatL2P.inputName + i, new Tuple2<>(sizeConstrainsb, sizeConstrainsb.getInPortName(i)));
        }

        sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (SbData) origNode.getPortData(ConcatL2P.outputName));
        portMap.put(ConcatL2P.outputName, new Tuple2<>(sizeConstrainsb, sizeConstrainsb.getOutPortName()));

        //Replace the origNode with SG
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true,true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;

    }
}
