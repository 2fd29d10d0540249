/*
 * Replaces every FlnSb box in the graph with a small sub-graph. In that sub-graph, an ifmap
 * placeholder feeds a NonLinActFuncSb, with a LUT placeholder as a second input when the node
 * carries a lut port. When the padding parameter is positive, a MaskSubTensorForBigConvertorSb
 * follows the nonlinear box. replaceAll collects the FlnSb tags first and calls replaceOne once
 * per tag, and each call returns a new graph that the next call builds on. replaceOne records
 * unitable dims, sliceable dims and pre-slice shapes on the new box for later passes. It then
 * splices the sub-graph in through NodeReplacer and runs shape inference over the whole graph.
 */
package converter.stages.fln.nonlinearactfunc;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.NonLinActFuncSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.NonLinActFuncL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

// Converts Fln to NonLinActFuncSb, adds MaskSubTensor if padding is needed
public class NonLinActFuncConvertion extends ConverterStage {

    public NonLinActFuncConvertion() {
        // This is the stage name handed to ConverterStage.
        super("NonLinActFuncConversion");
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
        // Starts from a NodeGraph built from the input graph, and every replacement works on that
        // graph rather than on inGraph itself.
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, before any rewrite, so the loop list does not change while
        // replaceOne rebuilds the graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            // Each node is looked up by tag in the latest outGraph, because the previous
            // replaceOne returned a new graph and node references from older graphs may no longer
            // be in it.
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * Returns one group holding every dim except dim 0; for example, a 4-dim ifmap gives [[1, 2,
     * 3]], while a 1-dim ifmap gives one empty group, [[]].
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i=1; i < inDims.getNumOfDim(); i++){
            unitableList.add(i);
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * Returns the same dims as a flat list; a 4-dim ifmap gives [1, 2, 3], and a 1-dim ifmap gives
     * an empty list, so dim 0 is never sliceable.
     */
    private List<Integer> getListOfSliceableDims(Shape inDims) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i=1; i < inDims.getNumOfDim(); i++){
            unitableList.add(i);
        }
        return unitableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        // Every replacement uses these same fixed tag strings for its new nonlinear box and mask
        // box.
        String tag = "NonLinActFunc";

        SbData ifmap = (SbData) origNode.getPortData(NonLinActFuncL2P.ifmapName);
        SbData ofmap = (SbData) origNode.getPortData(NonLinActFuncL2P.ofmapName);
        // The ofmapIsUnsigned and simdIndexTd parameters are read for every node; simdIndexTd is
        // only used when a mask box is added.
        boolean isOfmapUnsigned = origNode.getParamData("ofmapIsUnsigned").getBoolean();
        int simdIndexTd = origNode.getParamData("simdIndexTd").getInt();

        String nonLinfunc = origNode.getParamData("nonLin").getString();
        int padding = origNode.getParamData("padding").getInt();

        // The exponents are read as Double and later passed through intValue, which truncates
        // toward zero, so 3.7 becomes 3 and -2.5 becomes -2.
        Double expIn = origNode.getParamData("expIn").getDouble();
        Double expOut = origNode.getParamData("expOut").getDouble();

        SbData lut = (SbData) origNode.getPortData("lut");
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);

        sg.addNode(ifmapPh);

        // create shapeBox
        NonLinActFuncSb nlaf;
        // A lut port with data selects the LUT form of the box; with no lut data, only ifmap and
        // ofmap are wired.
        if (lut != null) {
            // LutExpIn and LutExpOut are read only in this branch, so nodes without a LUT do not
            // need these parameters.
            int lutExpIn = origNode.getParamData("LutExpIn").getInt();
            int lutExpOut = origNode.getParamData("LutExpOut").getInt();
            PlaceHolderSb lutPh = new PlaceHolderSb("lut", lut);
            sg.addNode(lutPh);
            nlaf = new NonLinActFuncSb(
                    tag, expIn.intValue(), lutExpIn, lutExpOut, expOut.intValue(), ifmap, lut, nonLinfunc, isOfmapUnsigned
            );

            sg.addEdge(lutPh, nlaf, new EdgeInfo(PlaceHolderSb.outPort, NonLinActFuncSb.lutPort));
            // This maps the outer lut port to the LUT placeholder's input, so NodeReplacer can
            // attach the edge that fed the lut port to the placeholder.
            portMap.put("lut", new Tuple2(lutPh, PlaceHolderSb.inPort));
        }
        else {
            // This is the form without a LUT: it gets only the two exponents, the ifmap, the
            // function name and the unsigned flag.
            nlaf = new NonLinActFuncSb(
                    tag, expIn.intValue(), expOut.intValue(), ifmap, nonLinfunc, isOfmapUnsigned
            );
        }

        // Calc list of unitable dims
        nlaf.setListOfUnitableDims(getListOfUnitableDims(ifmap.mant));

        // Add list of sliceable dims
        nlaf.setListOfSliceableDims(getListOfSliceableDims(ifmap.mant));

        // Add shapes before slices
        nlaf.setInputShapeBeforeSlices(ifmap.mant.getDimSizes());
        // The input and output sizes are recorded before any slicing, so later slice passes can
        // refer to the full shapes.
        nlaf.setOutputShapeBeforeSlices(ofmap.mant.getDimSizes());

        sg.addNode(nlaf);
        // The placeholder's output drives the box's input port; the outer ifmap edge lands on the
        // placeholder through the port map below.
        sg.addEdge(ifmapPh, nlaf, new EdgeInfo(PlaceHolderSb.outPort, nlaf.getInPortName()));

        // The port map is a LinkedHashMap, so entries keep insertion order: lut if present, then
        // ifmap, then ofmap.
        portMap.put(NonLinActFuncL2P.ifmapName, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));

        // A padding of zero or less skips the mask, and the nonlinear box's output becomes the
        // sub-graph's ofmap directly.
        if (padding > 0) {
            // The mask value comes from the padding and the size of ofmap dim 0.
            int maskVal = SimdAddZpConvert.calcMask(padding, ofmap.getMant().getDimSizes(0));
            MaskSubTensorForBigConvertorSb maskSubTensorSb;
            maskSubTensorSb = new MaskSubTensorForBigConvertorSb("MaskSubTensor",
                    nlaf.getOutPortData(), ofmap, maskVal, 1, simdIndexTd
            );

            sg.addNode(maskSubTensorSb);
            sg.addEdge(nlaf, maskSubTensorSb, new EdgeInfo(nlaf.getOutPortName(), maskSubTensorSb.getInPortName()));
            // With a mask box, the outer ofmap is taken from the mask box's output, so downstream
            // nodes read the masked result.
            portMap.put(NonLinActFuncL2P.ofmapName, new Tuple2<Node, String>(maskSubTensorSb, maskSubTensorSb.getOutPortName()));
        }
        else {
            portMap.put(NonLinActFuncL2P.ofmapName, new Tuple2<Node, String>(nlaf, nlaf.getOutPortName()));
        }

        // replace original node with new sub-graph
        NodeReplacer replaceNode = new NodeReplacer();
        // NodeReplacer swaps origNode for sg and reconnects the outer edges through portMap.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        // Shape inference runs over the whole graph after each single replacement, so shapes are
        // consistent before the next FlnSb is handled.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
