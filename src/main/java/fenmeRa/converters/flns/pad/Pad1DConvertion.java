/*
 * Replaces every FlnSb node in a graph with a subgraph that joins the input with optional
 * constant-filled blocks placed before and after it. The join is a ConcatSizeConstrainsSb working
 * along dimension 1. exec records the incoming graph, runs replaceAll and records the result.
 * replaceAll finds every matching tag first, then passes the graph returned by each replaceOne
 * into the next call. replaceOne reads the pad amounts, builds the subgraph, splices it in place
 * of the original node and runs shape inference on the result.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.ConstGeneratorSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.PadL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class Pad1DConvertion  extends ConverterStage {

    protected Pad1DConvertion() {
        super("Pad1DConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * replace all "FlnSb" blocks by new blocks with legal conditions
     *
     * @param inGraph
     * @return
     */

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of Pad1DConvertion Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);

        // The tags are collected once before the loop, and each node is looked up by tag in the
        // graph that the previous replacement returned.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }


    /**
     * definds list of list of un-sliceable Dimensiones. un-sliceable dimensions should belong to the same sub-tensor inorder to be super consistent.
     * @param inDims - The dimensions input
     * @param dimIdx - the padding idx
     * @return list holding one list of all dimensions except the padding idx
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx) {
        // Every dimension except dimIdx goes into one group; for example, a 3-dimension shape with
        // dimIdx 1 gives [[0, 2]].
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
     * definds list of sliceable Dimensions. simd dimension cannot be a legal sliceable dimension
     * @param inDims - The dimensions input
     * @param dimIdx - the padding idx
     * @return List of sliceable Dimensions.
     */

    protected static  List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx) {
        List<Integer> sliceableList = new ArrayList<>();
        // The loop starts at 1, so dimension 0 is never listed; for example, a 3-dimension shape
        // with dimIdx 1 gives [2], and a 2-dimension shape gives an empty list.
        for (int i = 1; i < inDims.getNumOfDim(); i++) {
            if (i != dimIdx) {
                sliceableList.add(i);
            }
        }
        return sliceableList;
    }


    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {

        /*************************************************************************************************************/
        /* Begin of Block BI */

        int nofInputs = origNode.getParamData("nofInputs").getInt();
        List<Integer> overlapList = origNode.getParamData("overlapList").getIntList();
        List<Integer> nofElementsList = origNode.getParamData("nofElementsList").getIntList();
        List<Integer> mantShiftList = origNode.getParamData("mantShiftList").getIntList();
        // The concatenation dimension and simdIndex are both fixed at 1 and are not read from the
        // node's parameters.
        int dimIdx = 1;
        List<Integer> unsigned2SignedList = origNode.getParamData("unsigned2SignedListName").getIntList();
        int simdIndex = 1;
        int outNofElementsInSimd = origNode.getParamData("outNofElementsInSimd").getInt();

        /** Calc padding */
        int padBefore = origNode.getParamData("prePadAfter").getIntList().get(0);
        int padAfter = origNode.getParamData("postPadAfter").getIntList().get(0);


        SbData ifmap = (SbData) origNode.getPortData(PadL2P.ifmapName);
        SbData ofmap = (SbData) origNode.getPortData(PadL2P.ofmapName);

        /** create a new sub graph */
        NodeGraph sg = new NodeGraph();

        /**Place HOlder */
        PlaceHolderSb inputPh = new PlaceHolderSb("inputPh", ifmap);
        sg.addNode(inputPh);

        /** Bi */
        ConcatSizeConstrainsSb sizeConstrainsb = new ConcatSizeConstrainsSb("ConcatSizeConstrainsSb", dimIdx, nofInputs,
                overlapList, nofElementsList, mantShiftList, unsigned2SignedList, simdIndex ,outNofElementsInSimd);

        /*************************************************************************************************************/
        /* Start Block TA */

        //Block const
        int padBeforeIdx = 0;
        // Slot layout on the concat node: with leading padding it is before=0, input=1, after=2;
        // without it, input=0 and after=1. For example, padBefore 0 and padAfter 3 put the input
        // at slot 0 and the trailing block at slot 1.
        int inputIdx = padBefore != 0 ? 1 : 0;
        int padAfterIdx = padBefore != 0 ? 2 : 1;


        int expValue = origNode.getParamData("expValue").getInt();
        int constValue = origNode.getParamData(PadParams.padValue).getInt();
        boolean unsigned = origNode.getParamData(GeneralParams.unsigned).getBoolean();

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Dimension 0 of the input is the vector width that the pad blocks are laid out in.
        int simd = ifmap.getDimSizes(0);

        // create new Blocks for padding
        if (padBefore != 0) {
            // The pad length is rounded up with Services.roundUp and divided by simd to count
            // whole vectors; for example, padBefore 5 with simd 4 gives 8 / 4 = 2.
            int padBeforePadded = Services.roundUp(padBefore,simd)/simd;
            // The block shape is [simd, vector count], while the real element count padBefore is
            // passed separately so only that many values are generated.
            ConstGeneratorSb padBeforeSb = new ConstGeneratorSb("padBefore", Arrays.asList(simd, padBeforePadded),
                    Arrays.asList(simd, 1), padBefore, expValue, constValue, unsigned, 1,
                    MemBankNames.L2);
            sg.addNode(padBeforeSb);
            // The slot's port data and its edge use the same index, so each input slot stays tied
            // to its producer.
            sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(padBeforeIdx), (SbData) padBeforeSb.getPortData(ConstGeneratorSb.outPort));
            sg.addEdge(padBeforeSb, sizeConstrainsb, new EdgeInfo(ConstGeneratorSb.outPort, sizeConstrainsb.getInPortName(padBeforeIdx)));

        }

        // The input placeholder is always connected, and its slot depends on whether a leading
        // block exists.
        sg.addEdge(inputPh, sizeConstrainsb, new EdgeInfo(PlaceHolderSb.outPort, sizeConstrainsb.getInPortName(inputIdx)));
        sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(inputIdx), (SbData) inputPh.getPortData(PlaceHolderSb.outPort));
        // portMap tells the replacer which subgraph ports take over the original node's external
        // connections.
        portMap.put(PadL2P.ifmapName, new Tuple2<Node, String>(inputPh, PlaceHolderSb.inPort));

        if (padAfter != 0) {
            int padAfterPadded = Services.roundUp(padAfter,simd)/simd;
            ConstGeneratorSb padAfterSb = new ConstGeneratorSb("padAfter", Arrays.asList(simd, padAfterPadded),
                    Arrays.asList(simd, 1), padAfter, expValue, constValue, unsigned, 1,
                    MemBankNames.L2);
            sg.addNode(padAfterSb);
            // The trailing block fills the last slot, which is 2 or 1 depending on padBefore.
            sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(padAfterIdx), (SbData) padAfterSb.getPortData(ConstGeneratorSb.outPort));
            sg.addEdge(padAfterSb, sizeConstrainsb, new EdgeInfo(ConstGeneratorSb.outPort, sizeConstrainsb.getInPortName(padAfterIdx)));

        }


        /** Generate a List Of Unsliceable dimensions **/
        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(ifmap.mant, dimIdx));

        /** Generate a List Of Sliceable dimensions **/
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(ifmap.mant, dimIdx));

        // The shapes before slicing come from the mant shapes of the original input and output.
        sizeConstrainsb.setInputShapeBeforeSlices(ifmap.mant.getDimSizes());
        sizeConstrainsb.setOutputShapeBeforeSlices(ofmap.mant.getDimSizes());

        sg.addNode(sizeConstrainsb);
        // The concat output reuses the original node's ofmap data, so consumers of the old node
        // keep the same data object.
        sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (SbData)origNode.getPortData(PadL2P.ofmapName));
        portMap.put(PadL2P.ofmapName, new Tuple2<Node,String>(sizeConstrainsb, sizeConstrainsb.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Shape inference runs on the spliced graph, so the shapes of the new blocks are
        // recomputed before the graph is returned.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;

    }
}
