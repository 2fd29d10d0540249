/*
 * Replaces each mask-sub-tensor node of a chosen type with a subgraph that applies CopyMaskSb to
 * the trailing part of the input along one dimension. replaceAll finds matching nodes by type name
 * and passes each one to replaceOne. replaceOne reads the dimension, mask value and sub-tensor
 * size from either of the two supported node classes. Depending on the output's size along that
 * dimension, the subgraph either masks a trailing slice and concatenates it after the leading
 * part, or masks the whole input. It is then spliced in with NodeReplacer.
 */
package converter.stages.sb.general.maskSubTensor;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyMaskSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;
import services.graph.replacer.NodeShortCircuit;

public class MaskSubTensorConvert extends ConverterStage {
    /**
     * Simple class name of the node type to replace; it defaults to MaskSubTensorSb.
     */
    private String flnNameToReplace;

    public MaskSubTensorConvert() {
        super("MaskSubTensorConvert");
        flnNameToReplace = MaskSubTensorSb.class.getSimpleName();
    }

    public MaskSubTensorConvert(String flnNameToReplace) {
        super("MaskSubTensorConvert");
        this.flnNameToReplace = flnNameToReplace;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Conversion of MaskSubTensorConvert");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);
        // Tags are collected once up front, and each node is fetched by tag from the current graph
        // before it is replaced.
        for (int idx = 0; idx < foundTags.size(); idx++) {
            ShapeBox curNode = (ShapeBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, ShapeBox maskSubTensorSb) {
        String inPort;
        String outPort;
        int dimIdx;
        int maskval;
        int subTensorSize;
        boolean expCatFlag;
        // Stays 0 for MaskSubTensorSb, which carries no process index.
        int processIdx = 0;
        if (maskSubTensorSb instanceof MaskSubTensorSb) {
            MaskSubTensorSb sb = (MaskSubTensorSb)maskSubTensorSb;
            inPort = MaskSubTensorSb.inPort;
            outPort = MaskSubTensorSb.outPort;
            dimIdx = sb.getDimIdx();
            maskval = sb.getMask();
            subTensorSize = sb.getSubTensorSize();
            expCatFlag = sb.getExpCatFlag();
        } else if (maskSubTensorSb instanceof MaskSubTensorForBigConvertorSb) {
            MaskSubTensorForBigConvertorSb bigSb = (MaskSubTensorForBigConvertorSb)maskSubTensorSb;
            inPort = bigSb.getInPortName();
            outPort = bigSb.getOutPortName();
            dimIdx = bigSb.getDimIdx();
            maskval = bigSb.getMask();
            subTensorSize = bigSb.getSubTensorSize();
            expCatFlag = bigSb.getExpCatFlag();
            processIdx = bigSb.getProcessIdx();
        } else {
            // Any other node type is left untouched.
            return inGraph;
        }
        SbData ifmap = (SbData) maskSubTensorSb.getPortData(inPort);
        SbData ofmap = (SbData) maskSubTensorSb.getPortData(outPort);

        // A sub-tensor size of 0 skips the expansion, and the node is handed to NodeShortCircuit
        // instead.
        if (subTensorSize == 0) {
            return NodeShortCircuit.exec(inGraph, maskSubTensorSb);
        }

        NodeGraph sg = new NodeGraph();

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        Map<String, Tuple2<Node, String>> portMap = new HashMap<>();

        // The two-branch layout is used only when the output has more than one element along
        // dimIdx; otherwise the whole input goes through a single CopyMaskSb.
        Integer concatEndNports = (ofmap.getDimSizes(dimIdx) > 1) ? 2 : 1;
        if (concatEndNports == 2) {
            List<Integer> offsetL = new ArrayList<Integer>(Collections.nCopies(ifmap.getNofDim(), 0));
            List<Integer> incL = new ArrayList<Integer>(Collections.nCopies(ifmap.getNofDim(), 1));
            List<Integer> lengthL = new ArrayList<Integer>(ifmap.getMant().getDimSizes());
            // The mask slice is the last subTensorSize elements of the input along dimIdx: with an
            // input size of 8 and subTensorSize 1 it starts at offset 7 with length 1.
            offsetL.set(dimIdx, ifmap.getDimSizes(dimIdx) - subTensorSize);
            lengthL.set(dimIdx, subTensorSize);
            SliceSb slice4maskSb = new SliceSb("slice4mask", new Shape(offsetL), new Shape(incL), new Shape(lengthL), (SbData) ifmapPh.getPortData(PlaceHolderSb.outPort));
            slice4maskSb.calcOutputShape();
            sg.addNode(slice4maskSb);
            sg.addEdge(ifmapPh, slice4maskSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            CopyMaskSb maskGarbage = new CopyMaskSb("maskGarbage", (SbData) slice4maskSb.getPortData(SliceSb.outPort), maskval, true, processIdx, maskSubTensorSb.getMemConstraintsIdx());
            maskGarbage.calcOutputShape();
            sg.addNode(maskGarbage);
            sg.addEdge(slice4maskSb, maskGarbage, new EdgeInfo(SliceSb.outPort, CopyMaskSb.inPort));

            ConcatSb concatAfterMaskSb = new ConcatSb("concatAfterMask", dimIdx, concatEndNports, expCatFlag);
            sg.addNode(concatAfterMaskSb);
            offsetL = new ArrayList<Integer>(Collections.nCopies(ofmap.getNofDim(), 0));
            incL = new ArrayList<Integer>(Collections.nCopies(ofmap.getNofDim(), 1));
            lengthL = new ArrayList<Integer>(ofmap.getMant().getDimSizes());
            // The leading part keeps the first (output size minus one) elements from offset 0, so
            // the concat along dimIdx yields that count plus subTensorSize; in the example 7 + 1 =
            // 8.
            lengthL.set(dimIdx, ofmap.getDimSizes(dimIdx) - 1);
            SliceSb sliceWithotGarbageSb = new SliceSb("sliceWithotGarbage", new Shape(offsetL), new Shape(incL), new Shape(lengthL), ifmap);
            sg.addNode(sliceWithotGarbageSb);
            sg.addEdge(ifmapPh, sliceWithotGarbageSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            //connect
            String concatInPortName = (String) concatAfterMaskSb.getInPortNames().get(0);
            SbData concatInSbData = (SbData) sliceWithotGarbageSb.getPortData(SliceSb.outPort);
            concatAfterMaskSb.setInPort(concatInPortName, concatInSbData);
            sg.addEdge(sliceWithotGarbageSb, concatAfterMaskSb, new EdgeInfo(SliceSb.outPort, concatInPortName));
            //connect
            concatInPortName = (String) concatAfterMaskSb.getInPortNames().get(1);
            concatInSbData = (SbData) maskGarbage.getPortData(SliceSb.outPort);
            concatAfterMaskSb.setInPort(concatInPortName, concatInSbData);
            sg.addEdge(maskGarbage, concatAfterMaskSb, new EdgeInfo(CopyMaskSb.outPort, concatInPortName));
            concatAfterMaskSb.calcOutputShape();

            portMap.put(outPort, new Tuple2<Node, String>(concatAfterMaskSb, concatAfterMaskSb.outPort));
        } else {
            CopyMaskSb maskGarbage = new CopyMaskSb("maskGarbage", ifmap, maskval, true, processIdx);
            sg.addNode(maskGarbage);
            sg.addEdge(ifmapPh, maskGarbage, new EdgeInfo(PlaceHolderSb.outPort, CopyMaskSb.inPort));
            portMap.put(outPort, new Tuple2<Node, String>(maskGarbage, CopyMaskSb.outPort));
        }
        // The original in port enters through the placeholder, and the out port is served by the
        // concat or by the single mask node.
        portMap.put(inPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // The replacement is applied to inGraph itself, which is then returned.
        replaceNode.changeInGraph(inGraph, maskSubTensorSb, sg, portMap, true, true);
        return inGraph;
    }
}
