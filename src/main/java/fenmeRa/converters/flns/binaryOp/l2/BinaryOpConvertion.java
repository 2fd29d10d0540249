/*
 * Replaces each FlnSb node in a copy of the graph with a subgraph built around a BinaryOpSb, then
 * runs shape inference on the result. replaceOne reads the node's parameters and port descriptors
 * and wires in an optional LUT placeholder. When the last SIMD has padding, it also places a
 * MaskSubTensorForBigConvertorSb after the op. It then stores on the op which dimensions may be
 * united or sliced, as computed by createUnitedDimsLists and getListOfSliceableDims from the two
 * input mantissa shapes. Each replacement returns a new graph, and replaceAll feeds that graph
 * into the next replacement.
 */
package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BinaryOpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.BinaryOpL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BinaryOpConvertion extends ConverterStage {

    public BinaryOpConvertion() {
        super("BinaryOpConversion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Loops on layers of FlnSb type and replaces each of them with a binaryOp subgraph
     *
     * @param inGraph
     * @return The resulting graph
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of BinaryOp Fln");
        //  make a copy
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are gathered once from the copy, and each step looks its node up in the graph
        // returned by the previous replacement.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String foundTag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * True when a dimension and its predecessor are both 1 or both differ from 1; for example
     * (8,4) and (1,1) pass, while (1,4) does not.
     */
    private static boolean IsUniteable(int dim, int prev_dim) {
        return (dim == 1 && prev_dim == 1) || ((dim != 1) && (prev_dim != 1));
    }

    /**
     * True when the dimension is 1 in both inputs.
     */
    private static boolean isFullBC(int dim1, int dim2) {
        return dim1 == 1 && dim2 == 1;
    }

    /**
     * The first index added to an empty group is preceded by idx - 1, so a group opens with the
     * dimension before the first match; idx 3 on an empty list gives [2, 3].
     */
    private static void updateList(List<Integer> list, int idx) {
        if (list.isEmpty()) {
            // add previous position for the first time
            list.add(idx - 1);
        }
        list.add(idx);
    }

    // Groups consecutive dimensions (from index 2 on) that can be united in both inputs;
    // shapes with at most 5 dimensions get no groups
    public static List<List<Integer>> createUnitedDimsLists(Shape in1, Shape in2) {
        // addedToList set to false marks a group as open, and groups are appended in index order.
        List<List<Integer>> unitedDimsLists = new ArrayList<>();
        if( in1.getNumOfDim() <= 5){
            return unitedDimsLists;
        }
        // in2 is read at the same indices as in1, so it needs at least as many dimensions.
        List<Integer> shape1 = new Shape(in1).getDimSizes();
        List<Integer> shape2 = new Shape(in2).getDimSizes();
        boolean addedToList = true;
        List<Integer> unitedDimsList = new ArrayList<>();

        // Starting at index 2 keeps dimension 0 out of every group, and dimension 1 can enter only
        // as the predecessor that updateList adds.
        for (int idx = 2; idx < shape1.size(); idx++) {
            int dim1 = shape1.get(idx);
            int dim2 = shape2.get(idx);
            int dim1_prev = shape1.get(idx - 1);
            int dim2_prev = shape2.get(idx - 1);

            // The open group grows when both inputs can unite this dimension with the previous
            // one, or when the previous dimension was 1 in both. With in1 [1,4,8,8,2,3] and in2
            // [1,4,1,1,2,3]: index 2 matches nothing, index 3 opens [2,3], index 4 fails (2 after
            // 1 in in2) and closes it, and index 5 opens [4,5], giving [[2,3],[4,5]].
            if (((IsUniteable(dim1, dim1_prev) && IsUniteable(dim2, dim2_prev))) || isFullBC(dim1_prev, dim2_prev)) {
                updateList(unitedDimsList, idx);
                addedToList = false;
            } else if (isFullBC(dim1, dim2)) {
                updateList(unitedDimsList, idx);
                // A dimension of 1 in both inputs is absorbed, and overwriting it with the
                // previous sizes makes the next index compare against the dimension before it.
                shape1.set(idx, dim1_prev);
                shape2.set(idx, dim2_prev);
                addedToList = false;
            } else if (addedToList == false) {
                unitedDimsLists.add(unitedDimsList);
                addedToList = true;
                unitedDimsList = new ArrayList<>();
            }
        }
        // add the list of currentUniteableDims
        if (addedToList == false) {
            // A group still open after the last index is added here.
            unitedDimsLists.add(unitedDimsList);
        }
        return unitedDimsLists;
    }

    public static List<Integer> getListOfSliceableDims(Shape in1, Shape in2) {
        // The list holds every index from 1 to the last dimension of in1, so four dimensions give
        // [1,2,3]; in2 plays no part.
        List<Integer> listOfSliceableDims = new ArrayList<>();
        for (int idx = 1; idx < in1.getNumOfDim(); idx++) {
            listOfSliceableDims.add(idx);
        }
        return listOfSliceableDims;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        // These parameters and port descriptors are carried from the FlnSb into the new BinaryOpSb
        // and its helper boxes.
        String binaryOpType = origNode.getParamData("binaryOpType").getString();
        SbData input0Data = (SbData) origNode.getPortData(BinaryOpL2P.input0Name);
        SbData input1Data = (SbData) origNode.getPortData(BinaryOpL2P.input1Name);
        SbData lut = (SbData) origNode.getPortData("lut_div");
        SbData output = (SbData) origNode.getPortData(BinaryOpL2P.outputName);
        int input0Shift = origNode.getParamData("input0Shift").getInt();
        int input1Shift = origNode.getParamData("input1Shift").getInt();
        int outputShift = origNode.getParamData("outputShift").getInt();
        boolean outputUnsigned = origNode.getParamData("outputUnsigned").getBoolean();
        int paddingInLastSimd = origNode.getParamData("paddingInLastSimd").getInt();
        int simdIndex = origNode.getParamData("simdIndex").getInt();
        int vectorExponentIndicator = origNode.getParamData("vectorExponentIndicator").getInt();
        int simdBroadcastIndicator = origNode.getParamData("simdBroadcastIndicator").getInt();
        boolean simdBroadcastInputUnsigned = origNode.getParamData("simdBroadcastInputUnsigned").getBoolean();
        int outExp = origNode.getParamData("outExp").getInt();
        double reluThHigh = origNode.getParamData("reluThHigh").getDouble();
        int maxExp = origNode.getParamData("maxExp").getInt();
        NodeGraph sg = new NodeGraph();

        // build the main binaryOp graph
        BinaryOpSb binaryOpSb = new BinaryOpSb(
                "binaryOp", binaryOpType, input0Shift, input1Shift, outputShift, 0,
                0, outExp, outputUnsigned, input0Data,
                input1Data, vectorExponentIndicator, simdBroadcastIndicator,
                simdBroadcastInputUnsigned, reluThHigh, maxExp);

        binaryOpSb.setMemConstraintsIdx(BinaryOpTdb.MEM_CONSTRAINTS_IN_L2_OUTPUT_L2);
        sg.addNode(binaryOpSb);
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The outer input ports map straight onto the op's two inputs.
        portMap.put(BinaryOpL2P.input0Name, new Tuple2<>(binaryOpSb, binaryOpSb.getInPortName(0)));
        portMap.put(BinaryOpL2P.input1Name, new Tuple2<>(binaryOpSb, binaryOpSb.getInPortName(1)));

        // insert a lut sb
        if (lut != null) {
            // With a LUT, the descriptor is also set on the op, and outer lut_div edges enter
            // through a placeholder that feeds BinaryOpSb.lutPort.
            binaryOpSb.setLut(lut);
            PlaceHolderSb lutPh = new PlaceHolderSb("lut_div", lut);
            sg.addNode(lutPh);
            sg.addEdge(lutPh, binaryOpSb, new EdgeInfo(PlaceHolderSb.outPort, BinaryOpSb.lutPort));
            portMap.put("lut_div", new Tuple2<>(lutPh, PlaceHolderSb.inPort));
        }

        // With padding in the last SIMD, the op's output passes through a mask box and the outer
        // output is taken from the mask; otherwise the op's output is used directly.
        if (paddingInLastSimd > 0) {
            // calc the mask
            int maskVal = SimdAddZpConvert.calcMask(paddingInLastSimd, output.getMant().getDimSizes(0));
            //Add MaskSubTensorForBigConvertorSb which act on output data of binary Op
            MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb(
                    "MaskSubTensor", binaryOpSb.getOutPortData(), output, maskVal, 1, simdIndex + 1);
            sg.addNode(maskSubTensorSb);
            sg.addEdge(binaryOpSb, maskSubTensorSb, new EdgeInfo(binaryOpSb.getOutPortName(), maskSubTensorSb.getInPortName()));

            portMap.put(BinaryOpL2P.outputName, new Tuple2<>(maskSubTensorSb, maskSubTensorSb.getOutPortName()));
        } else {
            portMap.put(BinaryOpL2P.outputName, new Tuple2<>(binaryOpSb, binaryOpSb.getOutPortName()));
        }
        // Both dimension lists are derived from the input mantissa shapes and stored on the op.
        binaryOpSb.setListOfUnitableDims(createUnitedDimsLists(input0Data.getMant(),input1Data.getMant()));
        binaryOpSb.setListOfSliceableDims(getListOfSliceableDims(input0Data.getMant(),input1Data.getMant()));

        // The shapes before slicing, for input and output alike, are taken from the output
        // mantissa.
        binaryOpSb.setInputShapeBeforeSlices(output.getMant().getDimSizes());
        binaryOpSb.setOutputShapeBeforeSlices(output.getMant().getDimSizes());
        NodeReplacer replaceNode = new NodeReplacer();
        // The replaced graph goes through shape inference, so shapes in the new subgraph are
        // inferred before the next FlnSb is processed.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
