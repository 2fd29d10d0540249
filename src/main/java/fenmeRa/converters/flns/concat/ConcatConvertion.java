/*
 * Lowers each `ConcatSizeConstrainsSb` node into a chain of simpler boxes. Input 0 passes through
 * a `CopyZpSb`, and every further input is appended to the running result by an `AttachSb`. A
 * `MaskSubTensorSb` is added at the end when the concat runs along the SIMD dimension and the
 * output count leaves a partial SIMD word. `replaceAll` copies the graph and replaces the nodes
 * one at a time. Each `replaceOne` swaps in the subgraph through `NodeReplacer` and re-runs shape
 * inference, and the next node is looked up in the returned graph.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.AttachSb;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyZpTdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConcatL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ConcatConvertion extends ConverterStage {
    /**
     * Sentinel that `calcMask` results are compared against to decide that no mask is needed.
     */
    private final static int NoMask = -1;

    public ConcatConvertion() {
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
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ConcatSizeConstrainsSb.class.getSimpleName());
        int idx =0;
        // The tag list is taken once up front, and each tag is then resolved in the graph returned
        // by the previous replacement, so tags of untouched nodes must survive each replacement.
        while (idx < foundTags.size()) {
            SizeConstrainShapeBox curNode = (SizeConstrainShapeBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
            idx++;
        }
        return outGraph;
    }

    /**
     * Builds the element count that each `AttachSb` appends. When the concat dimension is the SIMD
     * dimension, it returns the node's stored `nofElementsList` at once. Otherwise entry k is the
     * concat-dim size times the dim-0 size of input k+1, e.g. shape [16, 5, ...] with `dimIdx` 1
     * gives 80. With one input the result is empty.
     */
    private List<Integer> getNofElementsList(SizeConstrainShapeBox newNode) {
        int dimIdx = newNode.getParamData("dimIdx").getInt();
        int inputSimdIdx;
        List<Integer> nofElementsList = new ArrayList<>();
        for (int i = 1; i < newNode.getNofInputs(); i++){
            Shape inputShape = newNode.getInPortData(i).getMant();
            inputSimdIdx = newNode.getParamData("simdOutIdx").getInt();
            if (dimIdx == inputSimdIdx) {
                return  newNode.getParamData("nofElementsList").getIntList();
            }
            else {
                nofElementsList.add(inputShape.getDimSizes(dimIdx) * inputShape.getDimSizes(0));
                continue;
            }
        }
        return nofElementsList;
    }

    /**
     * Overlap between consecutive inputs: the stored `overlapList` when the concat dimension is
     * the SIMD dimension, otherwise n-1 zeros (3 inputs give [0, 0]). Subtracting 1 from both
     * indices does not change the comparison.
     */
    private List<Integer> getOverlap(SizeConstrainShapeBox newNode) {
        List<Integer> overlapList = new ArrayList<>();
        int concatDimIdx = newNode.getParamData("dimIdx").getInt() - 1;
        int inputSimdIdx = newNode.getParamData("simdOutIdx").getInt() - 1;
        if (inputSimdIdx == concatDimIdx) {
            return  newNode.getParamData("overlapList").getIntList();
        }
        else
            overlapList.addAll(Collections.nCopies(newNode.getNofInputs() - 1, 0));
        return overlapList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, SizeConstrainShapeBox origNode) {

        int nofInputs = origNode.getParamData("nofInputs").getInt();
        List<Integer> overlapList = getOverlap(origNode);
        List<Integer> nofElementsList = getNofElementsList(origNode);
        List<Integer> mantShiftList = origNode.getParamData("mantShiftList").getIntList();
        int dimIdx = origNode.getParamData("dimIdx").getInt();
        List<Integer> unsigned2SignedList = origNode.getParamData("unsigned2SignedListName").getIntList();
        int simdIndex = origNode.getParamData("simdOutIdx").getInt();
        int outNofElementsInSimd = origNode.getParamData("outNofElementsInSimd").getInt();



        List<SbData> inputs = new ArrayList<>();
        for (int i = 0; i < nofInputs; i++) {
            inputs.add((SbData) origNode.getPortData(ConcatL2P.inputName + i));
        }
        SbData output = (SbData) origNode.getPortData(origNode.getOutPortName());
        // Dimension 0 of the output is taken as the SIMD width.
        int simdSize = output.getDimSizes(0);


        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // Input 0 only needs its zero point, shift and signedness handled; a flag value of 1 in
        // `unsigned2SignedList` means true.
        CopyZpSb copyZpSb= new CopyZpSb("copy", inputs.get(0), mantShiftList.get(0), unsigned2SignedList.get(0) == 1);
        copyZpSb.setMemConstraintsIdx(1);
        sg.addNode(copyZpSb);
        // `portMap` ties each original port name to the new box port that replaces it, so
        // `NodeReplacer` can reconnect the outside edges.
        portMap.put(ConcatL2P.inputName + 0, new Tuple2<>(copyZpSb, CopyZpTdb.inPort));

        ShapeBox previousNode = copyZpSb;
        String previousOutputPort = CopyZpSb.outPort;

        // Each `AttachSb` takes the running result on its first port and input i on its second.
        // Overlap and element count come from index i-1, while shift and signedness come from
        // index i, so those lists need `nofInputs` entries and the others need `nofInputs` - 1.
        for (int i = 1; i < nofInputs; i++) {
            AttachSb attachSb = new AttachSb("attach" + i, (SbData) previousNode.getPortData(previousOutputPort), inputs.get(i),
                overlapList.get(i - 1), nofElementsList.get(i - 1), dimIdx, mantShiftList.get(i),
                unsigned2SignedList.get(i) == 1);
            sg.addNode(attachSb);
            sg.addEdge(previousNode, attachSb, new EdgeInfo(previousOutputPort, AttachSb.firstPort));
            previousNode = attachSb;
            previousOutputPort = AttachSb.outputPort;
            portMap.put(ConcatL2P.inputName + i, new Tuple2<>(attachSb, AttachSb.secondPort));
        }

        // The first argument is the number of unused slots in the last SIMD word, e.g. width 16
        // with 40 elements leaves 40 % 16 = 8, giving 16 - 8 = 8.
        int maskVal = SimdAddZpConvert.calcMask(simdSize - (outNofElementsInSimd % simdSize), output.getMant().getDimSizes(0));
        // The mask is added only for a SIMD-dimension concat whose element count is not a multiple
        // of the width (48 with width 16 adds none) and when `calcMask` gives a mask.
        if (simdIndex == dimIdx && Math.floorMod(outNofElementsInSimd, simdSize) != 0 && maskVal != NoMask) {

            MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskOut",(SbData) previousNode.getPortData(previousOutputPort), maskVal,
                1, simdIndex);
            sg.addNode(maskSubTensorSb);
            sg.addEdge(previousNode, maskSubTensorSb, new EdgeInfo(previousOutputPort, MaskSubTensorSb.inPort));
            portMap.put(origNode.getOutPortName(), new Tuple2<>(maskSubTensorSb, MaskSubTensorSb.outPort));
        }
        else {
             // Without a mask, the last attach drives the output, or the copy box when there is a
             // single input.
             portMap.put(origNode.getOutPortName(), new Tuple2<>(previousNode, previousOutputPort));
        }

        //Replace the origNode with SG
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true);
        // Shape inference runs after every replacement, so the next `replaceOne` reads up-to-date
        // port shapes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }


}
