/*
 * Lowers each FlnBox in the graph into a small subgraph built around a hardware BinaryOpBox whose
 * inputs and output live in L2. exec logs the graph before and after, and replaceAll collects the
 * FlnBox tags and hands each node to replaceOne. replaceOne reads the node's parameters and ports,
 * wires optional LUT and exponent placeholders and an optional output mask, and swaps the subgraph
 * in through BoxesReplacer. The swap uses a map from the original port names to the new nodes and
 * ports. createUnitedDimsLists and getListOfSliceableDims compute dimension metadata that is
 * stored on the new box.
 */
package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DBinaryOpL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/** Converters the binary op to hardware recognized node */
public class DBinaryOpConvertion extends ConverterStage {

    public DBinaryOpConvertion() {
        super("BinaryOpConversion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of BinaryOp Fln");

        NodeGraph outGraph = inGraph;
        // Tags are collected before any replacement, so nodes added by replaceOne are not
        // revisited while the loop edits the graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for (String foundTag : foundTags) {
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * True when both sizes are 1 or both are not 1, meaning this input keeps the same broadcast
     * pattern across the adjacent pair.
     */
    private static boolean IsUniteable (int dim, int prev_dim) {
        return  dim == 1 && prev_dim == 1 || dim != 1 && prev_dim != 1;
    }

    /**
     * True when both inputs have size 1 at the dimension, so it is broadcast on both sides.
     */
    private static boolean isFullBC(int dim1, int dim2) {
        return  dim1 == 1 && dim2 == 1;
    }

    /**
     * Opening a run also records the preceding index, so every run holds at least two consecutive
     * dimensions.
     */
    private static void updateList(List<Integer> list, int idx){
        if (list.isEmpty()) list.add(idx - 1);
        list.add(idx);
    }

    /**
     * Groups consecutive dimension indices across which both inputs broadcast the same way,
     * returning a list of runs of adjacent indices. For example, shapes [2,1,3] and [1,1,3] (rank
     * above the limit) give [[0,1]]: at index 1 both sizes are 1, so run [0,1] opens and sizes 2
     * and 1 are carried forward; at index 2 input 0 goes 2 to 3 but input 1 goes 1 to 3, so the
     * run closes.
     */
    public static List<List<Integer>> createUnitedDimsLists(List<Integer> in1, List<Integer> in2) {

        List<List<Integer>> unitedDimsLists = new ArrayList<>();
        // Tensors whose rank is within COPY_MAX_NUM_OF_DIMS_NO_PADDING get no runs.
        if (in1.size() <= ChipSettings.COPY_MAX_NUM_OF_DIMS_NO_PADDING) return unitedDimsLists;
        // Copies are taken because the loop overwrites entries when it absorbs a dimension that is
        // 1 on both inputs.
        List<Integer> shape1 = new ArrayList<>(in1);
        List<Integer> shape2 = new ArrayList<>(in2);
        // True while no run is open, false once updateList has added to a run that still needs
        // storing.
        boolean addedToList = true;
        List<Integer> unitedDimsList = new ArrayList<>();
        for (int idx = 1;  idx < shape1.size(); idx++) {
            int dim1 = shape1.get(idx);
            int dim2 = shape2.get(idx);
            int dim1_prev = shape1.get(idx - 1);
            int dim2_prev = shape2.get(idx - 1);
            // A dimension joins the run if each input keeps its 1 or non-1 pattern from the
            // previous dimension, or if the previous dimension was 1 on both inputs.
            if ((IsUniteable(dim1, dim1_prev) && IsUniteable(dim2, dim2_prev)) || isFullBC(dim1_prev, dim2_prev)) {
                updateList(unitedDimsList, idx);
                addedToList = false;
            }
            else if (isFullBC(dim1, dim2)) {
                updateList(unitedDimsList, idx);
                // Carrying the previous sizes forward makes the next comparison look past this
                // fully broadcast dimension.
                shape1.set(idx, dim1_prev);
                shape2.set(idx, dim2_prev);
                addedToList = false;
            }
            else if (!addedToList) { // start of new Dims
                // The breaking dimension is not added itself, but it can open the next run as that
                // run's first index.
                unitedDimsLists.add(unitedDimsList);
                addedToList = true;
                unitedDimsList = new ArrayList<>();
            }
        }
        // Stores a run that is still open when the last dimension is reached.
        if (!addedToList) {
            unitedDimsLists.add(unitedDimsList);
        }
        return unitedDimsLists;
    }

    public static List<Integer> getListOfSliceableDims(List<Integer> in1, List<Integer> in2) {
        // The result comes from Calc.getSeries over the rank of in1 alone, so in2 does not affect
        // it.
        return Calc.getSeries(0, 1, in1.size());
    }


    /**
     * Builds the replacement subgraph for one FlnBox and splices it into inGraph in place of
     * origNode, returning the same graph object. A null LUT or exponent port skips its
     * placeholder.
     */
    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {
        String  binaryOpType = origNode.getParamData("binaryOpType").getString();
        DTensorDesc input0Data = (DTensorDesc)origNode.getPortData(DBinaryOpL2P.input0Name);
        DTensorDesc input1Data = (DTensorDesc)origNode.getPortData(DBinaryOpL2P.input1Name);
        DTensorDesc lut = (DTensorDesc)origNode.getPortData("lut_div");
        DTensorDesc  input0Exp= (DTensorDesc)origNode.getPortData(DBinaryOpL2P.input0ExpName);
        DTensorDesc  input1Exp= (DTensorDesc)origNode.getPortData(DBinaryOpL2P.input1ExpName);
        DTensorDesc output = (DTensorDesc)origNode.getPortData(DBinaryOpL2P.outputName);
        int  input0Shift = origNode.getParamData("input0Shift").getInt();
        int  input1Shift = origNode.getParamData("input1Shift").getInt();
        int  outputShift = origNode.getParamData("outputShift").getInt();
        int  paddingInLastSimd = origNode.getParamData("paddingInLastSimd").getInt();
        int vectorExponentIndicator = origNode.getParamData("vectorExponentIndicator").getInt();
        int simdBroadcastIndicator = origNode.getParamData("simdBroadcastIndicator").getInt();
        boolean simdBroadcastInputUnsigned = origNode.getParamData("simdBroadcastInputUnsigned").getBoolean();
        double reluThHigh = origNode.getParamData("reluThHigh").getDouble();
        int maxExp = origNode.getParamData("maxExp").getInt();
        NodeGraph sg = new NodeGraph();
        int outExp = 0;

        BinaryOpBox binaryOpSb = new BinaryOpBox( "binaryOp", binaryOpType,
                input0Shift,
                input1Shift,
                outputShift,
                0,
                0,
                outExp,
                input0Data,
                input1Data,
            vectorExponentIndicator,
                simdBroadcastIndicator,
                simdBroadcastInputUnsigned,
                reluThHigh, maxExp);
        // The new output port takes the quantization info of the original output.
        binaryOpSb.getOutPort(0).setQinfo(output.getQinfo());
        binaryOpSb.setMemBank(binaryOpSb.getInPortName(0), MemBankNames.L2);
        binaryOpSb.setMemBank(binaryOpSb.getInPortName(1), MemBankNames.L2);
        binaryOpSb.setMemBank(binaryOpSb.getOutPortName(0), MemBankNames.L2);
        sg.addNode(binaryOpSb);

        // Maps each original port name to the new node and port that replaces it, so the replacer
        // can reconnect outside edges. Insertion order is kept.
        Map<String, Tuple2<Node, String> > portMap = new LinkedHashMap<>();
        portMap.put(DBinaryOpL2P.input0Name, new Tuple2<>(binaryOpSb, binaryOpSb.getInPortName(0)));
        portMap.put(DBinaryOpL2P.input1Name, new Tuple2<>(binaryOpSb, binaryOpSb.getInPortName(1)));

        // The LUT is both fed through an edge into the LUT port and bound directly with setLut.
        if (lut != null) {
            PlaceHolderBox lutPh = new PlaceHolderBox("lut_div", lut);
            sg.addNode(lutPh);

            EdgeInfo edge = new EdgeInfo(lutPh.getOutPortName(), BinaryOpBox.lutPort);
            sg.addEdge(lutPh, binaryOpSb, edge);
            binaryOpSb.setLut(lutPh.getOutPort());

            portMap.put("lut_div", new Tuple2<>(lutPh, lutPh.getInPortName()));
        }

        // Each exponent tensor is set on the box and also fed through its own placeholder edge.
        if (input0Exp != null) {
            binaryOpSb.setInput0Exp(input0Exp);
            PlaceHolderBox input0ExpPh = new PlaceHolderBox(DBinaryOpL2P.input0ExpName, input0Exp);
            sg.addNode(input0ExpPh);

            EdgeInfo edge = new EdgeInfo(input0ExpPh.getOutPortName(), BinaryOpBox.input0ExpPort);
            sg.addEdge(input0ExpPh, binaryOpSb, edge);

            portMap.put(DBinaryOpL2P.input0ExpName, new Tuple2<>(input0ExpPh, input0ExpPh.getInPortName()));
        }

        if (input1Exp != null) {
            binaryOpSb.setInput1Exp(input1Exp);
            PlaceHolderBox input1ExpPh = new PlaceHolderBox(DBinaryOpL2P.input1ExpName, input1Exp);
            sg.addNode(input1ExpPh);

            EdgeInfo edge = new EdgeInfo(input1ExpPh.getOutPortName(), BinaryOpBox.input1ExpPort);
            sg.addEdge(input1ExpPh, binaryOpSb, edge);

            portMap.put(DBinaryOpL2P.input1ExpName, new Tuple2<>(input1ExpPh, input1ExpPh.getInPortName()));
        }


        // With padding in the last SIMD group, a mask box follows the op and the graph output is
        // taken from the mask box. The mask value comes from the padding count and the output's
        // first SIMD axis size, and it is applied on the box output's SIMD axis.
        if (paddingInLastSimd > 0) {
            int maskVal = DSimdAddZpConvert.calcMask(paddingInLastSimd, ((DSimdAxis)output.getLogicInfo().getSimdAxis().get(0)).simdSize);
            int simdIndex = ((DSimdAxis)binaryOpSb.getOutPortData().getLogicInfo().getSimdAxis().get(0)).axis;
            MaskSubTensorForBigConvertorBox maskSubTensorSb =
                    new MaskSubTensorForBigConvertorBox("MaskSubTensor",
                            binaryOpSb.getOutPortData(),
                            output,
                            maskVal,
                            1,
                            simdIndex);
            sg.addNode(maskSubTensorSb);

            EdgeInfo edge = new EdgeInfo(binaryOpSb.getOutPortName(), maskSubTensorSb.getInPortName());
            sg.addEdge(binaryOpSb, maskSubTensorSb, edge);

            portMap.put(DBinaryOpL2P.outputName,
                    new Tuple2<>(maskSubTensorSb, maskSubTensorSb.getOutPortName()));
        } else {
            portMap.put(DBinaryOpL2P.outputName, new Tuple2<>(binaryOpSb, binaryOpSb.getOutPortName()));
        }

        // Dimension lists are derived from the original input shapes, while both before-slices
        // shape fields take the output shape.
        binaryOpSb.setListOfUnitableDims(createUnitedDimsLists(input0Data.getShape(), input1Data.getShape()));
        binaryOpSb.setListOfSliceableDims(getListOfSliceableDims(input0Data.getShape(), input1Data.getShape()));
        binaryOpSb.setInputShapeBeforeSlices(output.getShape());
        binaryOpSb.setOutputShapeBeforeSlices(output.getShape());
        BoxesReplacer replaceNode = new BoxesReplacer();
        // Replaces origNode with sg in inGraph according to portMap, changing inGraph in place.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

        return inGraph;
    }
}
