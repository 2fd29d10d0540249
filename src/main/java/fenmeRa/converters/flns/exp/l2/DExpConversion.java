/*
 * Replaces every FlnBox with an ExpBox fed by placeholders for the ifmap and the two LUT inputs.
 * The new ExpBox carries the LUT multiplier parameters, a dimension limit from the exp advisor,
 * and lists of dimensions that may be united or sliced. When Services.getPadRequired reports
 * padding for the output's simd axis size, a MaskSubTensorForBigConvertorBox follows the ExpBox
 * and becomes the ofmap source. Each replacement is spliced in by NodeReplacer and followed by
 * descriptor inference.
 */
package fenmeRa.converters.flns.exp.l2;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.ExpBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.DExpL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * this conversion will work on a FlnBox only
 * this conversion will replace the FlnBox with an ExpBox fed by the input and the MSB and LSB luts.
 * the ofmap is masked when its simd dimension is not aligned.
 */

public class DExpConversion extends ConverterStage {

    public DExpConversion() {
        super("ExpConversion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Transform Fln");
        // Works on a copy built from the input graph. Each replacement call receives the graph
        // returned by the one before it.
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for (String foundTag : foundTags) {
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(DExpL2P.ifmapName);
        DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(DExpL2P.ofmapName);
        DTensorDesc lutMsb = (DTensorDesc) origNode.getPortData("lutMsb");
        DTensorDesc lutLsb = (DTensorDesc) origNode.getPortData("lutLsb");
        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
        PlaceHolderBox lutMsbPh = new PlaceHolderBox("lutMsbPh", lutMsb);
        PlaceHolderBox lutLsbPh = new PlaceHolderBox("lutLsbPh", lutLsb);
        // The limit on the number of dimensions is requested with the argument false and stored on
        // the ExpBox.
        int maxNofDims = Provider.converterProvider.getExpAdvisor().maxNofDims(false);
        ExpBox expBox = new ExpBox("expBox", ifmap, ofmap, lutMsb, lutLsb, false, maxNofDims);

    	// DExpFlnBreakdownConverter reads these multipliers back when it builds the MSB and LSB
    	// lookup boxes.
    	expBox.setParamData("msbLutInMl", origNode.getParamData("msbLutInMl"));
    	expBox.setParamData("lsbLutInMl", origNode.getParamData("lsbLutInMl"));

        // Every dimension counts as unitable and sliceable: a rank-4 ifmap gives [0, 1, 2, 3],
        // which is wrapped as the single group of unitable dimensions.
        List<Integer> unitableDims = getListOfUnitableDims(new Shape(ifmap.getShape()));
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableDims);
        expBox.setListOfUnitableDims(listOfUnitableDims);

        expBox.setListOfSliceableDims(unitableDims);

        NodeGraph sg = new NodeGraph();
        sg.addNode(ifmapPh);
        sg.addNode(lutMsbPh);
        sg.addNode(lutLsbPh);
        sg.addNode(expBox);
        sg.addEdge(ifmapPh, expBox, new EdgeInfo(ifmapPh.getOutPortName(), expBox.getInPortName()));
        sg.addEdge(lutMsbPh, expBox, new EdgeInfo(lutMsbPh.getOutPortName(), expBox.getLutMsbPortName()));
        sg.addEdge(lutLsbPh, expBox, new EdgeInfo(lutLsbPh.getOutPortName(), expBox.getLutLsbPortName()));

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The keys match the FlnBox's ifmap, lutMsb and lutLsb port names, so NodeReplacer
        // reconnects their outside edges to the placeholders.
        portMap.put(DExpL2P.ifmapName, new Tuple2<>(ifmapPh, ifmapPh.getInPortName())); // in input map

        portMap.put("lutMsb", new Tuple2<>(lutMsbPh, lutMsbPh.getInPortName())); // in input map
        portMap.put("lutLsb", new Tuple2<>(lutLsbPh, lutLsbPh.getInPortName())); // in input map

        // in case the top level box is not aligned to (simd * nofBits)
        int nofBits = ofmap.getQinfo().getnBits();
        int simdIndex = expBox.getOutPort().getLogicInfo().getSimdAxis().get(0).axis;
        int logicDimSizeOfSimd = ofmap.getLogicSize(simdIndex);
        // 256 bits per simd word
        int padding = Services.getPadRequired(logicDimSizeOfSimd, (256 / nofBits));
        if (padding > 0) {
            // The mask value comes from the padding and from the simd size of the ofmap's first
            // simd axis. The mask box writes into the original ofmap descriptor, so the ofmap port
            // maps to the mask box output instead of the ExpBox output.
            int maskVal = DSimdAddZpConvert.calcMask(padding, ofmap.getLogicInfo().getSimdAxis().get(0).simdSize);
            MaskSubTensorForBigConvertorBox maskSubTensorBox = new MaskSubTensorForBigConvertorBox("MaskSubTensor", expBox.getOutPort(), ofmap, maskVal, 1, simdIndex);
            sg.addNode(maskSubTensorBox);
            sg.addEdge(expBox, maskSubTensorBox, new EdgeInfo(expBox.getOutPortName(), maskSubTensorBox.getInPortName()));
            portMap.put(DExpL2P.ofmapName, new Tuple2<>(maskSubTensorBox, maskSubTensorBox.getOutPortName()));
        } else {
            portMap.put(DExpL2P.ofmapName, new Tuple2<>(expBox, expBox.getOutPortName()));
        }
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }

    /**
     * Returns the indices from 0 to rank minus one, in order. A rank-0 shape gives an empty list.
     */
    private List<Integer> getListOfUnitableDims(Shape inDims) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < inDims.getNumOfDim(); i++) {
            unitableList.add(i);
        }
        return unitableList;

    }

}
