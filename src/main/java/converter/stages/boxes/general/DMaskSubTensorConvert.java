/*
 * Converter stage that replaces each mask-sub-tensor box in a graph with a small subgraph of
 * slice, copy-mask and concat boxes. replaceAll finds every node whose type name matches the
 * configured name and passes each to replaceOne. replaceOne reads the mask, sub-tensor size, SIMD
 * axis and concat flag from either of two box classes, builds the subgraph around a placeholder
 * for the input, and splices it into the graph through BoxesReplacer. exec runs replaceAll between
 * writing the input graph and writing the output graph.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.CopyMaskBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class DMaskSubTensorConvert extends ConverterStage{
    
    /**
     * Type name searched for by replaceAll. The no-argument constructor uses MaskSubTensorBox's
     * simple name, and the other constructor lets a caller target another class such as
     * MaskSubTensorForBigConvertorBox, which replaceOne also handles.
     */
    private String flnNameToReplace;

    public DMaskSubTensorConvert() {
        super("MaskSubTensorConvert");
        flnNameToReplace = MaskSubTensorBox.class.getSimpleName();
    }

    public DMaskSubTensorConvert(String flnNameToReplace) {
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
    
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of MaskSubTensorConvert");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);        
        // Tags are collected once, before any replacement, and each node is looked up by tag in
        // the current graph when its turn comes.
        for (int idx=0; idx<foundTags.size(); ++idx) {
            DBox curNode = (DBox)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }
    
    
    public NodeGraph replaceOne(NodeGraph inGraph, DBox maskSubTensorSb) {
        String inPort, outPort;
        // parse common params
        int mask;
        int subTensorSize;
        int dimIdx;
        boolean expCatFlag;
        // processIdx stays 0 unless the box is a MaskSubTensorForBigConvertorBox, which carries
        // its own index.
        int processIdx = 0;
        
        if (maskSubTensorSb instanceof MaskSubTensorBox) {
            MaskSubTensorBox maskSubTensorBox = (MaskSubTensorBox) maskSubTensorSb;
            
            inPort = maskSubTensorBox.getInPortName();
            outPort = maskSubTensorBox.getOutPortName();
            dimIdx = maskSubTensorBox.getInPort().getLogicInfo().getSimdAxis().get(0).axis;
            
            mask = maskSubTensorBox.getMask();
            subTensorSize = maskSubTensorBox.getSubTensorSize();
            expCatFlag = maskSubTensorBox.getExpCatFlag();
        } else if (maskSubTensorSb instanceof MaskSubTensorForBigConvertorBox) {
            MaskSubTensorForBigConvertorBox maskSubTensorForBigConvertorBox = (MaskSubTensorForBigConvertorBox) maskSubTensorSb;

            inPort = maskSubTensorForBigConvertorBox.getInPortName();
            outPort = maskSubTensorForBigConvertorBox.getOutPortName();
            dimIdx = maskSubTensorForBigConvertorBox.getInPort(0).getLogicInfo().getSimdAxis().get(0).axis;
            
            mask = maskSubTensorForBigConvertorBox.getMask();
            subTensorSize = maskSubTensorForBigConvertorBox.getSubTensorSize();
            expCatFlag = maskSubTensorForBigConvertorBox.getExpCatFlag(); 
            processIdx = maskSubTensorForBigConvertorBox.getProcessIdx();
        } else {
            // Any other box type is left untouched, and the graph is returned as is.
            return inGraph;
        }

        boolean garbageStart = true;
        DTensorDesc ifmap = (DTensorDesc)maskSubTensorSb.getPortData(inPort);
        DTensorDesc ofmap = (DTensorDesc)maskSubTensorSb.getPortData(outPort);
        // With a sub-tensor size of 0, no subgraph is built and the box is handed to
        // NodeShortCircuit instead.
        if (subTensorSize == 0) {
            return NodeShortCircuit.exec(inGraph, maskSubTensorSb);
        }
        NodeGraph sg = new NodeGraph();
        
        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
        sg.addNode(ifmapPh);
        // connect all ports
        Map<String, Tuple2< Node, String> > portMap = new HashMap<String, Tuple2<Node, String> >();

        // The output's size on the SIMD axis picks the branch: more than 1 gives a two-input
        // concat, and exactly 1 gives the single CopyMaskBox below.
        Integer concatEndNports = ofmap.getShape().get(dimIdx) > 1 ? 2: 1;
        if (concatEndNports == 2) {
            List<Integer> offsetL = new ArrayList<Integer>(Collections.nCopies(ifmap.getShape().size(), 0));
            List<Integer> incL = new ArrayList<Integer>(Collections.nCopies(ifmap.getShape().size(), 1));
            List<Integer> lengthL = new ArrayList<Integer>(ifmap.getShape());
            // The mask slice takes the last subTensorSize elements along the SIMD axis and every
            // other axis whole. For an input size of 10 and subTensorSize 3, that is offset 7 and
            // length 3.
            offsetL.set(dimIdx, ifmap.getShape().get(dimIdx) - subTensorSize);
            lengthL.set(dimIdx, subTensorSize);
            SliceBox slice4maskSb = new SliceBox("slice4mask", offsetL, incL, lengthL, (DTensorDesc) ifmapPh.getPortData(ifmapPh.getOutPortName()));
            sg.addNode(slice4maskSb);
            sg.addEdge(ifmapPh, slice4maskSb, new EdgeInfo(ifmapPh.getOutPortName(), slice4maskSb.getInPortName()));

            CopyMaskBox maskGarbage = new CopyMaskBox("maskGarbage", (DTensorDesc)slice4maskSb.getPortData(slice4maskSb.getOutPortName()), mask, garbageStart, processIdx);
            sg.addNode(maskGarbage);
            sg.addEdge(slice4maskSb, maskGarbage, new EdgeInfo(slice4maskSb.getOutPortName(), maskGarbage.getInPortName()));

            ConcatBox concatAfterMaskSb = new ConcatBox("concatAfterMask", dimIdx, concatEndNports, expCatFlag);
            // The concat's output port is set to the original output descriptor before its inputs
            // are connected and calcOutDesc runs.
            concatAfterMaskSb.setOutPort(concatAfterMaskSb.getOutPortName(), ofmap);
            sg.addNode(concatAfterMaskSb);

            offsetL = new ArrayList<Integer>(Collections.nCopies(ofmap.getShape().size(), 0));
            incL = new ArrayList<Integer>(Collections.nCopies(ofmap.getShape().size(), 1));
            lengthL = new ArrayList<Integer>(ofmap.getShape());
            // The unmasked slice starts at 0 and is one shorter than the output on the SIMD axis,
            // so an output size of 5 gives length 4. It feeds concat input 0, and the masked part
            // feeds input 1.
            lengthL.set(dimIdx, ofmap.getShape().get(dimIdx) - 1);
            SliceBox sliceWithotGarbageSb = new SliceBox("sliceWithotGarbage", offsetL, incL, lengthL, ifmap);
            sg.addNode(sliceWithotGarbageSb);
            sg.addEdge(ifmapPh, sliceWithotGarbageSb, new EdgeInfo(ifmapPh.getOutPortName(), sliceWithotGarbageSb.getInPortName()));

            String concatInPortName = concatAfterMaskSb.getInPortName(0);
            DTensorDesc concatInSbData = (DTensorDesc)sliceWithotGarbageSb.getPortData(sliceWithotGarbageSb.getOutPortName());
            concatAfterMaskSb.setInPort(concatInPortName, concatInSbData);
            sg.addEdge(sliceWithotGarbageSb, concatAfterMaskSb, new EdgeInfo(sliceWithotGarbageSb.getOutPortName(), concatInPortName));

            concatInPortName = concatAfterMaskSb.getInPortName(1);
            concatInSbData = (DTensorDesc)maskGarbage.getPortData(slice4maskSb.getOutPortName());
            concatAfterMaskSb.setInPort(concatInPortName, concatInSbData);
            sg.addEdge(maskGarbage, concatAfterMaskSb, new EdgeInfo(maskGarbage.getOutPortName(), concatInPortName));
            concatAfterMaskSb.calcOutDesc();
            portMap.put(outPort, new Tuple2<Node, String>(concatAfterMaskSb,concatAfterMaskSb.getOutPortName()));
        } else {
            // When the output has size 1 on the SIMD axis, one CopyMaskBox maps the whole input
            // straight to the output descriptor, with no slicing.
            CopyMaskBox maskGarbage = new CopyMaskBox("maskGarbage", ifmap, ofmap, mask, garbageStart, processIdx);
            sg.addNode(maskGarbage);
            sg.addEdge(ifmapPh, maskGarbage, new EdgeInfo(ifmapPh.getOutPortName(), maskGarbage.getInPortName()));
            portMap.put(outPort, new Tuple2<Node, String>(maskGarbage, maskGarbage.getOutPortName()));
        }
        // portMap ties the original box's in and out port names to the placeholder and to the
        // subgraph's final box. changeInGraph splices the subgraph into inGraph in place, which is
        // why inGraph itself is returned.
        portMap.put(inPort, new Tuple2<Node, String>(ifmapPh, ifmapPh.getInPortName()));

        BoxesReplacer replaceNode = new BoxesReplacer();
        replaceNode.changeInGraph(inGraph, maskSubTensorSb, sg, portMap,true,true);

        return inGraph;
    }
}
