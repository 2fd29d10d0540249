/*
 * Replaces each FlnSb node with a CopySizeConstriansSb that carries the pad lists, the pad value
 * and a copy of every parameter of the original node. A MaskSubTensorForBigConvertorSb can follow
 * it, and the original output is mapped to whichever block comes last. The slicing rules come from
 * the pad index and the simd index; the unitable groups are delegated to
 * TransformPadDummyConvertion. Each replacement is spliced in with NodeReplacer and followed by
 * shape inference, and replaceAll passes the result into the next replacement.
 */
package fenmeRa.converters.flns.pad;

import fenmeRa.converters.flns.transformPad.TransformPadDummyConvertion;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.PadL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class PadDummyConvertion  extends ConverterStage {
    private static final int NoMask = -1;

    protected PadDummyConvertion() {
        super("PadDummyConvertion");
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
        TestOptions.getInstance().logger.info("Starting Convertion of ConcatL2P Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);

        // Every FlnSb node is collected by tag before the loop, and the graph returned by each
        // replacement is used for the next lookup.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }


    /**
     * definds list of list of un-sliceable Dimensiones. un-sliceable dimensions should belong to the same sub-tensor inorder to be super consistent.
     *
     * @param inDims          - The dimensions input
     * @param dimIdx          - the padding idx
     * @param simdIdx         - the simd idx
     * @return list of lists of un-sliceable dimensions
     */

    private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx, int simdIdx) {

        return TransformPadDummyConvertion.getListOfUnitableDims(inDims,dimIdx, simdIdx);
    }

    /**
     * definds list of sliceable Dimensions: every dimension except dimension 0
     *
     * @param inDims - The dimensions input
     * @param dimIdx - the padding idx
     * @return List of sliceable Dimensions.
     */

    protected static List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx, int simdIdx) {
        List<Integer> sliceableList = new ArrayList<>();
        // dimIdx and simdIdx are ignored, and every dimension from 1 upward is listed; for
        // example, 4 dimensions give [1, 2, 3].
        for (int i = 1; i < inDims.getNumOfDim(); i++) {
            sliceableList.add(i);
        }
        return sliceableList;
    }

    public static int getPadIdx(List<Integer> PadBefore, List<Integer> PadAfter)
    {
        // The first pass skips index 0, while the second pass over the other list includes it. For
        // example, [3,0,0] and [0,0,0] give NoMask, and [0,0,0] and [2,0,0] give 0.
        for(int i = 1; i < PadBefore.size();i++)
        {
            int padBefore = (int) PadBefore.get(i);
            if (padBefore != 0)
                return i;
        }

        for(int i = 0; i < PadAfter.size();i++)
        {
            int padAfter = (int) PadAfter.get(i);
            if (padAfter != 0)
                return i;
        }

        return NoMask;
    }




    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {

        /*************************************************************************************************************/
        /* Begin of Block BI */
        NodeGraph sg = new NodeGraph();

        SbData input = (SbData) origNode.getPortData(PadL2P.ifmapName);
        SbData output = (SbData) origNode.getPortData(PadL2P.ofmapName);

        /** Bi */
        List<Boolean> padExp = Collections.nCopies(origNode.getParamData("postPadAfter").getIntList().size(), false);
        CopySizeConstriansSb sizeConstrainsb = new CopySizeConstriansSb("sizeConstrainsb", origNode.getParamData("prePadAfter").getIntList(), origNode.getParamData("postPadAfter").getIntList(),
                origNode.getParamData(PadParams.padValue).getInt(), padExp, input, true);

        // Every parameter of the original node is copied onto the new node, so names such as
        // simdInIdx, simdInPhySize and sliceLength can later be read from it.
        for(String paramName:origNode.getParams().keySet())
            sizeConstrainsb.setParamData(paramName, origNode.getParamData(paramName));



        /*************************************************************************************************************/
        /* Start Block TA */

        /** Generate a List Of Unsliceable dimensions **/
        int dimIdx = getPadIdx(origNode.getParamData("postPadAfter").getIntList(), origNode.getParamData("prePadAfter").getIntList());
        // The +1 moves the stored simd index past dimension 0 of the mant shape.
        int simdIdx = origNode.getParamData("simdInIdx").getInt() + 1;
        sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.mant, dimIdx, simdIdx));

        /** Generate a List Of Sliceable dimensions **/
        sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.mant, dimIdx, simdIdx));

        sizeConstrainsb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        sizeConstrainsb.setOutputShapeBeforeSlices(output.mant.getDimSizes());

        sg.addNode(sizeConstrainsb);

        int simdSize = input.getMant().getDimSizes(0);
        List<Integer> origInShape = origNode.getParamData("simdInPhySize").getIntList();
        int origDimSizeInSimd = origInShape.get(0);
        // The value passed is simdSize minus the remainder. For example, simdSize 16 and a stored
        // size of 20 give 16 - 4 = 12, and an exact multiple gives 16.
        int maskVal = SimdAddZpConvert.calcMask(simdSize - origDimSizeInSimd%simdSize, simdSize);

        String outDataPort = sizeConstrainsb.getOutPortName();
        ShapeBox outShapeBox = sizeConstrainsb;
        // A 2-dimension input is treated as one padded dimension, and no mask block is added for
        // it.
        boolean pad1Dim = input.getMant().getNumOfDim() == 2;
        int padValue = origNode.getParamData(PadParams.padValue).getInt();
        // mask the partial simd vector when padding with a non-zero value
        if (maskVal != NoMask && !pad1Dim && padValue != 0) {
            MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb("MaskSubTensor",
                    sizeConstrainsb.getOutPortData(),output, maskVal, 1, simdIdx);
            sg.addNode(maskSubTensorSb);

            // The copy's output feeds the mask block, and the copy's out port is then bound to the
            // mask's input data so both ends share one data object.
            sg.addEdge(sizeConstrainsb, maskSubTensorSb, new EdgeInfo(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortName()));
            sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortData(0));

            // The returned output port and block switch to the mask, so the original ofmap
            // connects after the masking step.
            outDataPort = maskSubTensorSb.getOutPortName();
            outShapeBox = maskSubTensorSb;
        }

        //ofmap
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The copy's first input takes the original ifmap data and the original ifmap connection.
        sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0), (SbData) origNode.getPortData(PadL2P.ifmapName));
        portMap.put(PadL2P.ifmapName, new Tuple2<Node,String>(sizeConstrainsb, sizeConstrainsb.getInPortName(0)));
        // The original ofmap data is bound to the copy only when no mask was added; otherwise the
        // mask block built with that output owns it.
        if (outShapeBox == sizeConstrainsb)
            sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (SbData)origNode.getPortData(PadL2P.ofmapName));
        portMap.put(PadL2P.ofmapName, new Tuple2<Node,String>(outShapeBox, outDataPort));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Shape inference recomputes the shapes in the spliced graph before it goes to the next
        // replacement.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
