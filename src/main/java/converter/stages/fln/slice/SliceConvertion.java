/*
 * Lowers each CopySizeConstriansSb node into lower-level blocks, picking one of three rewrites per
 * node. One-dimensional slices with a dim-1 increment other than 1 become a StrideSlice1dSb. Other
 * one-dimensional slices become a DeAttachSb followed by a trimming SliceSb. Multi-dimensional
 * slices become one CopyZpSb that carries the padding and, for negative increments, reversed
 * reading. Each rewrite builds a small subgraph, maps the original node's ports onto it, splices
 * it in with NodeReplacer and reruns shape inference. The returned new graph is what the next
 * rewrite starts from.
 */
package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.DeAttachSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.StrideSlice1dSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class SliceConvertion extends ConverterStage {

    public SliceConvertion() {
        super("SliceConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }

    /**
     * Works on a copy of the input graph. Tags are collected once, and each node is fetched from
     * the latest graph, since every rewrite returns a new one. sliceInc must have at least two
     * entries because index 1 is read.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Slice Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstriansSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            SizeConstrainShapeBox curNode = (SizeConstrainShapeBox) outGraph.getNodeByTag(foundTags.get(idx));
            boolean slice1dFlag = (boolean) curNode.getParamData("oneDFlag").getBoolean();
            // Any dim-1 increment other than 1, negative ones included, counts as strided.
            boolean stridedSlice = (int) curNode.getParamData("sliceInc").getIntList().get(1) != 1;

            if (slice1dFlag) {
                TestOptions.getInstance().logger.info("Conversion of Slice1d");
                if (stridedSlice)
                    outGraph = replaceStridedSlice1D(outGraph, curNode);
                else
                    outGraph = replaceOneSlice1d(outGraph, curNode);

            }

            else
                outGraph = replaceOneSlice(outGraph, curNode);
        }
        return outGraph;
    }



    /**
     * Works at vector granularity: the input's mant dim 0 gives the elements per vector and dim 1
     * counts vectors.
     */
    public static NodeGraph replaceOneSlice1d(NodeGraph inGraph, SizeConstrainShapeBox origNode) {
        SbData ifmap = (SbData) origNode.getInPortData(0);
        SbData ofmap = (SbData) origNode.getOutPortData();

        Shape sliceOffset = new Shape(origNode.getParamData("sliceOffset").getIntList());
        Shape sliceLength = new Shape(origNode.getParamData("sliceLength").getIntList());
        Shape sliceInc = new Shape(origNode.getParamData("sliceInc").getIntList());

        Integer elementsPerVec = ifmap.getMant().getDimSizes(0);
        double elementsPerVecDouble = elementsPerVec / 1.0;
        int begin = sliceOffset.getDimSizes(1);
        int size = sliceLength.getDimSizes(1);

        // Index of the vector holding the first element; 8 elements per vector and begin 13 give
        // vector 1.
        int offsetSimd = (int) Math.floor(begin / elementsPerVecDouble);

        int lengthSimd = (int) ifmap.getDimSizes(1);

        int inc = (int) (sliceInc.getDimSizes(1));
        // overlap is how many elements of that first vector the slice uses. Going forward, these
        // run from begin to the vector's end (8 - 13%8 = 3). Going backward, they run from the
        // vector start up to begin (13%8 + 1 = 6).
        int overlap;
        if (inc < 0 ) {
            overlap = (begin % elementsPerVec) + 1;
        }
        else
            overlap = elementsPerVec - (begin % elementsPerVec);

        List<Integer> offsetDeattach = new ArrayList<>(Arrays.asList(0, offsetSimd));
        List<Integer> incDeattach = new ArrayList<>(Arrays.asList(inc > 0 ? 1 : -1, 1));
        List<Integer> lengthDeattach = new ArrayList<>(Arrays.asList(elementsPerVec, lengthSimd));
        // Extra zero padding on dim 1 is skipped only when the input has exactly two vectors and
        // the slice fits in one vector.
        int addZpDim1 = (lengthSimd == 2) && (size <= elementsPerVec) ? 0 : 1;
        List<Integer> addZp = new ArrayList<>(Arrays.asList(0, addZpDim1));
        NodeGraph sg = new NodeGraph();
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        DeAttachSb deattach = new DeAttachSb("slice1d", ifmap, offsetDeattach, incDeattach, lengthDeattach, addZp, overlap);
        deattach.setMemConstraintsIdx(1);
        sg.addNode(deattach);

        sg.addEdge(ifmapPh, deattach, new EdgeInfo(PlaceHolderSb.outPort, DeAttachSb.inputPort));

        // Remove Leftovers of deattach
        SliceSb sliceToRemoveLeftOver = new SliceSb("sliceToRemoveLeftOver", (SbData) deattach.getPortData(DeAttachSb.outputPort), 1, 0, 1, ofmap.getDimSizes(1));
        // The trim is sized to ofmap's dim 1 so the subgraph output matches the replaced node's
        // output.
        sg.addNode(sliceToRemoveLeftOver);
        sg.addEdge(deattach, sliceToRemoveLeftOver, new EdgeInfo(DeAttachSb.outputPort, SliceSb.inPort));

        // The original input is wired to the placeholder and the original output to the trim, so
        // the deattach and trim sit between them.
        Map<String, Tuple2<Node, String>> portMap = new HashMap<>();
        portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(sliceToRemoveLeftOver, SliceSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();

        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        // Shapes are re-inferred after the splice so nodes downstream of the new blocks see
        // updated shapes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

    /**
     * Padding-free nodes get the plain CopyZpSb constructor. Others also pass prePad, postPad and
     * an all-false padExp of postPad's size.
     */
    public static NodeGraph replaceOneSlice(NodeGraph inGraph, SizeConstrainShapeBox origNode) {
        SbData ifmap = (SbData) origNode.getInPortData(0);

        List<Integer> prePad = (List<Integer>) origNode.getParamData("prePadAfter").getIntList();
        List<Integer> postPad = (List<Integer>) origNode.getParamData("postPadAfter").getIntList();
        List<Boolean> padExp = Calc.getConstList(postPad.size(), false);

        NodeGraph sg = new NodeGraph();
        CopyZpSb copyZpSb;
        if (Calc.isAllEqualTo(prePad, 0) && Calc.isAllEqualTo(postPad, 0)) {
            copyZpSb = new CopyZpSb("copySlice", ifmap);
        } else {
            copyZpSb = new CopyZpSb("copySliceZP", prePad, postPad, padExp, ifmap);
        }
        List<Integer> sliceIncLogic = new ArrayList<>(origNode.getParamData("sliceInc").getIntList());
        List<Integer> sliceOffsetLogic = new ArrayList<>(origNode.getParamData("sliceOffset").getIntList());
        List<Integer> sliceLengthLogic = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());

        // One flag per axis drives the reversal below.
        List<Boolean> negativeInc = isNegativeInc(sliceIncLogic);
        List<Integer> newPrePad = new ArrayList<>(prePad);
        List<Integer> newPostPad = new ArrayList<>(postPad);

        // for axes with a negative increment, swap the paddings and start from the far end
        if (negativeInc.contains(true)) {
            for (int i = 0; i < negativeInc.size(); i++) {
                if (negativeInc.get(i) == false) {
                    // Forward axes are read from index 0 with step 1.
                    sliceOffsetLogic.set(i, 0);
                    sliceIncLogic.set(i, 1);
                } else {
                    int offset =  sliceLengthLogic.get(i);

                    int origPrePadCurAxis = prePad.get(i);
                    int origPostPadCurAxis = postPad.get(i);
                    newPrePad.set(i,origPostPadCurAxis);               //Updating Padding
                    newPostPad.set(i, origPrePadCurAxis);

                    // A reversed axis starts at the last element of its padded extent, length +
                    // prePad + postPad - 1, and steps back by 1. Length 10 with pads 2 and 1
                    // starts at 12. Its pads are swapped because the far end is now read first.
                    sliceOffsetLogic.set(i, offset + prePad.get(i) + postPad.get(i)-1);
                    sliceIncLogic.set(i, -1);
                }
            }

            // sliceOffset and sliceInc are set on the block only when some axis is reversed.
            // Otherwise newPrePad and newPostPad equal the original pads.
            copyZpSb.setParamData("sliceOffset", sliceOffsetLogic);
            copyZpSb.setParamData("sliceInc", sliceIncLogic);

        }
        copyZpSb.setBeforePad(newPrePad);
        copyZpSb.setAfterPad(newPostPad);

        sg.addNode(copyZpSb);

        // The same memory-constraint index 1 is given as to the one-dimensional deattach block.
        copyZpSb.setMemConstraintsIdx(1);

        // Input and output both map to the single block.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(copyZpSb, CopyZpSb.inPort));
        portMap.put(origNode.getOutPortName(0), new Tuple2<Node, String>(copyZpSb, CopyZpSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();

        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }


    /**
     * A node that is not a CopySizeConstriansSb leaves the graph as passed in.
     */
    public static NodeGraph replaceStridedSlice1D(NodeGraph inGraph, SizeConstrainShapeBox origNode) {
        if (origNode instanceof CopySizeConstriansSb) {
            CopySizeConstriansSb sliceSb = (CopySizeConstriansSb) origNode;
            SbData ifmap = (SbData) origNode.getInPortData(0);

            NodeGraph sg = new NodeGraph();

            List<Integer> sliceIncLogic = ((CopySizeConstriansSb) origNode).getInc();
            List<Integer> sliceOffsetLogic = ((CopySizeConstriansSb) origNode).getOffset();
            List<Integer> sliceLengthLogic = ((CopySizeConstriansSb) origNode).getLength();
            List<Boolean> negativeInc = isNegativeInc(sliceIncLogic);

            int simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);

            // only the dim 1 slice offset is updated when inc is negative
            if (negativeInc.contains(true)) {
                // Take simdSize 8, offset 20, inc -2 and length 5. The last reached element sits
                // at (20-8)%8 = 4, and the span covers 4*2+1 = 9 input elements. The new offset is
                // 20%8 + (ceil((9+4)/8)-1)*8 = 4 + 8 = 12.
                int offsetInFirstVector = (sliceOffsetLogic.get(1) + sliceIncLogic.get(1)*(sliceLengthLogic.get(1)-1)) % simdSize;
                int sliceLengthOutToIn = (sliceLengthLogic.get(1) - 1) * Math.abs(sliceIncLogic.get(1)) + 1;
                int offset =  sliceOffsetLogic.get(1);
                sliceOffsetLogic.set(1, (offset % simdSize) + (((int)Math.ceil((sliceLengthOutToIn + offsetInFirstVector)/ (double)simdSize) - 1)*simdSize) );
            }

            // The new block reuses the original node's tag and its increment and length.
            StrideSlice1dSb strideSlice1dSb = new StrideSlice1dSb(origNode.getTag(), sliceOffsetLogic, sliceSb.getInc(), sliceSb.getLength(), ifmap);
            sg.addNode(strideSlice1dSb);

            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
            portMap.put((String) origNode.getInPortName(0), new Tuple2<Node, String>(strideSlice1dSb, StrideSlice1dSb.inPort));
            portMap.put((String) origNode.getOutPortName(0), new Tuple2<Node, String>(strideSlice1dSb, StrideSlice1dSb.outPort));

            NodeReplacer replaceNode = new NodeReplacer();
            NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
            NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
            return inferedGraph;
        }
        return inGraph;

    }


    /**
     * Zero counts as non-negative.
     */
    private static List<Boolean> isNegativeInc(List<Integer> sliceInc) {
        List<Boolean> negativeInc = new ArrayList<>();
        for (int i = 0; i < sliceInc.size(); i++) {
            if (sliceInc.get(i) < 0) {
                negativeInc.add(true);
            } else {
                negativeInc.add(false);
            }
        }
        return negativeInc;
    }
}
