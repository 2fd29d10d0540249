/*
 * Rewrites each FlnSb node of a graph into a subgraph of SB blocks that removes the SIMD vector
 * padding from the node's input and leaves the data in the node's output shape. replaceAll
 * collects the node tags once and calls replaceOne for each tag. After every replacement it runs
 * MaskSubTensorConvert over the whole graph. replaceOne reads the input and output data and three
 * integer parameters from the node, then builds one of three front ends: a plain reshape, a
 * reshape followed by SimdRemoveZpSb, or SimdRemoveZpSb on its own. It then appends a slice, a
 * reshape to the output shape and either a CopyZpSb or a MaskSubTensorSb, splices the subgraph in
 * with NodeReplacer and reruns shape inference.
 */
package converter.stages.fln.removesimd;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SimdRemoveZpSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.TransformRemoveSimdL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Convert FLN of TransformRemoveSimd to SB graph using:
 * SimdRemoveZpSb
 * CopyZpSb
 * ReshapeSb
 */
public class TransformRemoveSimdConvertion extends ConverterStage {
    /**
     * Output rank for which a mask value is computed; a finalShape of any other size goes to the
     * CopyZpSb ending.
     */
    private static final int OnlyOneDimOutput = 2;
    /**
     * Sentinel mask value that selects the CopyZpSb ending instead of a MaskSubTensorSb.
     */
    private static final int NoMask = -1;

    public TransformRemoveSimdConvertion() {
        super("TransformRemoveSimdConvertion");
    }

    /**
     * Stage entry point: the graph is written before and after replaceAll, so both sides of this
     * conversion are recorded.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph)
    {
        TestOptions.getInstance().logger.info("Starting Conversion of TransformRemoveSimd");
        TestOptions.getInstance().logger.info("------------------------------");

        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags;
        FlnSb curNode;
        // Tags are gathered once before the loop, and each one is looked up again in the current
        // outGraph, because every replaceOne call returns a new graph.
        foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for(int idx=0; idx<foundTags.size(); idx++)
        {
            curNode = (FlnSb)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
            // MaskSubTensorConvert runs after each replacement rather than once at the end, so a
            // MaskSubTensorSb added by replaceOne is converted before the next FlnSb node is
            // handled.
            ConverterStage converterStage= new ConverterStage("outGraphAfterMaskSubTensor_genSbGraph");
            outGraph = converterStage.execStep(new MaskSubTensorConvert(),outGraph);
        }
        return outGraph;
    }

    /**
     * origNode must carry the TransformRemoveSimdL2P input and output ports and the integer params
     * nChannelBeforePadIn, simdInPhyIdx and simdAxisLogicSize.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode)
    {
        SbData ifmap = (SbData)origNode.getPortData(TransformRemoveSimdL2P.inputName);
        SbData ofmap = (SbData)origNode.getPortData(TransformRemoveSimdL2P.outputName);
        Integer nChannelBeforePadIn = origNode.getParamData("nChannelBeforePadIn").getInt();
        // Shifted by one because dim 0 of the physical shape is the vector dim; e.g. simdInPhyIdx
        // 0 gives 1, which takes the branch without the leading-ones reshape.
        int simdPhyIdx = 1 + origNode.getParamData("simdInPhyIdx").getInt();
        // Dim 0 of the input mantissa is the vector length that the channel count is tested
        // against.
        Integer elementsPerVec = ifmap.getMant().getDimSizes(0);
        // These are defaults that the branches below replace; reshapeInsteadRmZp is only read on
        // the no-padding path, and simdRemoveZp only on the padding paths.
        SimdRemoveZpSb simdRemoveZp = new SimdRemoveZpSb("simdRemoveZp");
        ReshapeSb reshapeInsteadRmZp = new ReshapeSb("reshapeInsteadRmZp");
        int dim0OutWithoutZp = origNode.getParamData("simdAxisLogicSize").getInt();
        List<Integer> finalShape = new ArrayList<>(ofmap.getMant().getDimSizes());
        Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        NodeGraph sg = new NodeGraph();
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        // Padding exists only when the real channel count is not a whole number of vectors: e.g.
        // 20 channels with 16 per vector need removal, while 32 channels do not.
        boolean needToRemoveZp = nChannelBeforePadIn % elementsPerVec != 0;
        if(!needToRemoveZp)
        {
            // Without padding, a reshape is enough: e.g. a 16x4x2 input (128 elements) with 16 per
            // vector becomes [16, 8, 1].
            int totalSizeOut = ((SbData)ifmapPh.getPortData(PlaceHolderSb.outPort)).getMant().getTotalSize() / elementsPerVec;
            List<Integer> newShapeFinal = new ArrayList<>(Arrays.asList(elementsPerVec, totalSizeOut, 1));
            reshapeInsteadRmZp = new ReshapeSb("reshapeInsteadRmZp", ifmap, newShapeFinal);
            sg.addNode(reshapeInsteadRmZp);
            sg.addEdge(ifmapPh, reshapeInsteadRmZp, new EdgeInfo(PlaceHolderSb.outPort, ReshapeSb.inPort));
        } else if(simdPhyIdx > 1)
        {
            // Each pass removes the entry at position 1, whatever its size, so simdPhyIdx-1 dims
            // after dim 0 are dropped; e.g. [16,1,1,5] with simdPhyIdx 3 becomes [16,5].
            int nofLeadingOnes = simdPhyIdx-1;
            List<Integer> outShape = new ArrayList<>( ifmap.getMant().getDimSizes());
            for(int i=0 ; i<nofLeadingOnes ; i++)
            {
                outShape.remove(1);
            }
            ReshapeSb reshapeRemoveLeadingOnes = new ReshapeSb("removeLeadOnesReshape", ifmap, outShape);
            simdRemoveZp = new SimdRemoveZpSb("simdRemoveZp", nChannelBeforePadIn, (SbData)reshapeRemoveLeadingOnes.getPortData(ReshapeSb.outPort));
            sg.addNode(reshapeRemoveLeadingOnes);
            sg.addEdge(ifmapPh, reshapeRemoveLeadingOnes, new EdgeInfo(PlaceHolderSb.outPort, ReshapeSb.inPort) );
            sg.addNode(simdRemoveZp);
            sg.addEdge(reshapeRemoveLeadingOnes, simdRemoveZp, new EdgeInfo(ReshapeSb.outPort, SimdRemoveZpSb.inPort) );
        }
        else
        {
            // The SIMD axis already follows dim 0, so padding removal reads the placeholder output
            // directly.
            simdRemoveZp = new SimdRemoveZpSb("simdRemoveZp", nChannelBeforePadIn, (SbData)ifmapPh.getPortData(PlaceHolderSb.outPort));
            sg.addNode(simdRemoveZp);
            sg.addEdge(ifmapPh, simdRemoveZp, new EdgeInfo(PlaceHolderSb.outPort, SimdRemoveZpSb.inPort));
        }
        // Copy parameters: no padding, zero offsets and unit steps. lengthL is the same list
        // object as finalShape, so the copy spans the whole output shape.
        int nofDimIn = finalShape.size();
        List<Integer> beforePad = Calc.getConstList(nofDimIn, 0);
        List<Integer> afterPad = Calc.getConstList(nofDimIn, 0);
        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, false));
        List<Integer> offsetL = Calc.getConstList(nofDimIn, 0);
        List<Integer> incL = Calc.getConstList(nofDimIn, 1);
        List<Integer> lengthL = finalShape;
        // Same test as needToRemoveZp, inverted, so this path continues from reshapeInsteadRmZp.
        if(nChannelBeforePadIn % elementsPerVec == 0) {
            // The slice covers the full reshape output (offset 0, step 1, length equal to its
            // shape), and the following reshape gives the node's output shape.
            Shape offset = new Shape(Calc.getConstList(reshapeInsteadRmZp.getOutShape().size(), 0));
            Shape inc = new Shape(Calc.getConstList(reshapeInsteadRmZp.getOutShape().size(), 1));
            Shape length = new Shape(reshapeInsteadRmZp.getOutShape());
            SliceSb sliceEndShape = new SliceSb("FinalSlice", offset, inc, length, (SbData)reshapeInsteadRmZp.getPortData(ReshapeSb.outPort));
            sg.addEdge(reshapeInsteadRmZp, sliceEndShape, new EdgeInfo(ReshapeSb.outPort, SliceSb.inPort));
            sg.addNode(sliceEndShape);
            ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)sliceEndShape.getPortData(SliceSb.outPort), finalShape);
            sg.addNode(reshapeEndShape);
            sg.addEdge(sliceEndShape, reshapeEndShape, new EdgeInfo(SliceSb.outPort, ReshapeSb.inPort));
            // The mask value comes from the lanes left over in the last vector of
            // simdAxisLogicSize: e.g. with 16 per vector and 20 logical elements, 16-(20%16)=12
            // gives calcMask(12,16); an exact multiple of 16 passes 16.
            int maskVal = finalShape.size() == OnlyOneDimOutput ?
                    SimdAddZpConvert.calcMask(elementsPerVec-(dim0OutWithoutZp%elementsPerVec), elementsPerVec) : NoMask;
            // No mask needed - copy the data to the final shape
            if(maskVal == NoMask)
            {
                // Copy ending with memory constraint index 1; its out port becomes the subgraph
                // output.
                CopyZpSb copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL, incL, lengthL,
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort));
                copyEndShape.setMemConstraintsIdx(1);
                sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(ReshapeSb.outPort, CopyZpSb.inPort));
                sg.addNode(copyEndShape);
                portMap.put(TransformRemoveSimdL2P.outputName, new Tuple2(copyEndShape, CopyZpSb.outPort));
            }
            else // need to use mask
            {
                // The mask ends the chain here; its out port is the subgraph output and is lowered
                // later by MaskSubTensorConvert in replaceAll.
                MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor",
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), maskVal, 1, 1);
                sg.addNode(maskSubTensorSb);
                sg.addEdge(reshapeEndShape, maskSubTensorSb, new EdgeInfo(ReshapeSb.outPort, MaskSubTensorSb.inPort));
                portMap.put(TransformRemoveSimdL2P.outputName, new Tuple2(maskSubTensorSb, MaskSubTensorSb.outPort));
            }
        }
        else
        {
            // Offset and step have three entries and the length is finalShape plus a trailing 1,
            // so the ranks match when finalShape has two dims; the slice reads the SimdRemoveZpSb
            // output.
            Shape sliceOffset = new Shape(Calc.getConstList(3, 0));
            Shape inc = new Shape(Calc.getConstList(3, 1));
            List<Integer> sliceLengthDims = new ArrayList<>(finalShape);
            sliceLengthDims.add(1);
            Shape sliceLength = new Shape(sliceLengthDims);
            SliceSb sliceEndShape = new SliceSb("FinalSlice", sliceOffset, inc, sliceLength, (SbData)simdRemoveZp.getPortData(SimdRemoveZpSb.outPort));
            sg.addNode(sliceEndShape);
            sg.addEdge(simdRemoveZp, sliceEndShape, new EdgeInfo(SimdRemoveZpSb.outPort, SliceSb.inPort));
            ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)sliceEndShape.getPortData(SliceSb.outPort), finalShape);
            sg.addNode(reshapeEndShape);
            sg.addEdge(sliceEndShape, reshapeEndShape, new EdgeInfo(SliceSb.outPort, ReshapeSb.inPort));
            int maskVal = finalShape.size() == OnlyOneDimOutput ?
                    SimdAddZpConvert.calcMask(elementsPerVec-(dim0OutWithoutZp%elementsPerVec), elementsPerVec) : NoMask;
            if(maskVal == NoMask)
            {
                // Unlike the no-padding branch, this CopyZpSb is built with an extra true
                // argument.
                CopyZpSb copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL, incL, lengthL,
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), true);
                copyEndShape.setMemConstraintsIdx(1);
                sg.addNode(copyEndShape);
                sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(ReshapeSb.outPort, CopyZpSb.inPort));
                portMap.put(TransformRemoveSimdL2P.outputName, new Tuple2(copyEndShape, CopyZpSb.outPort));
            }
            else
            {
                MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor",
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), maskVal, 1, 1);
                sg.addNode(maskSubTensorSb);
                sg.addEdge(reshapeEndShape, maskSubTensorSb, new EdgeInfo(ReshapeSb.outPort, MaskSubTensorSb.inPort));
                portMap.put(TransformRemoveSimdL2P.outputName, new Tuple2(maskSubTensorSb, MaskSubTensorSb.outPort));
            }
        }

        // The input maps to the placeholder's in port, so NodeReplacer can connect origNode's
        // producer to the subgraph.
        portMap.put(TransformRemoveSimdL2P.inputName, new Tuple2(ifmapPh, PlaceHolderSb.inPort));
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

        // Shape inference runs over the whole spliced graph so the new blocks get consistent
        // shapes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

    /**
     * Builds the same slice, reshape and mask-or-copy tail as replaceOne and returns the CopyZpSb.
     * On the mask path, a CopyZpSb reads the mask output instead of the mask ending the chain.
     */
    private static CopyZpSb noAddZp(NodeGraph sg, SimdRemoveZpSb simdRemoveZp, ReshapeSb reshapeInsteadRmZp, Integer nChannelBeforePadIn, List<Integer> finalShape, int dim0OutWithoutZp) {
        int nofDimIn = finalShape.size();
        List<Integer> beforePad = Calc.getConstList(nofDimIn, 0);
        List<Integer> afterPad = Calc.getConstList(nofDimIn, 0);
        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, false));
        List<Integer> offsetL = Calc.getConstList(nofDimIn, 0);
        List<Integer> incL = Calc.getConstList(nofDimIn, 1);
        List<Integer> lengthL = finalShape;
        CopyZpSb copyEndShape;
        // Here the vector length is taken from dim 0 of finalShape, not from the input mantissa.
        int elementsPerVec = finalShape.get(0);
        if(nChannelBeforePadIn % elementsPerVec == 0) {
            Shape offset = new Shape(Calc.getConstList(reshapeInsteadRmZp.getOutShape().size(), 0));
            Shape inc = new Shape(Calc.getConstList(reshapeInsteadRmZp.getOutShape().size(), 1));
            Shape length = new Shape(reshapeInsteadRmZp.getOutShape());
            SliceSb sliceEndShape = new SliceSb("FinalSlice", offset, inc, length, (SbData)reshapeInsteadRmZp.getPortData(ReshapeSb.outPort));
            sg.addEdge(reshapeInsteadRmZp, sliceEndShape, new EdgeInfo(ReshapeSb.outPort, SliceSb.inPort));
            sg.addNode(sliceEndShape);
            ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)sliceEndShape.getPortData(SliceSb.outPort), finalShape);
            sg.addNode(reshapeEndShape);
            sg.addEdge(sliceEndShape, reshapeEndShape, new EdgeInfo(SliceSb.outPort, ReshapeSb.inPort));
            int maskVal = finalShape.size() == OnlyOneDimOutput ?
                    SimdAddZpConvert.calcMask(elementsPerVec-(dim0OutWithoutZp%elementsPerVec), elementsPerVec) : NoMask;
            // No mask needed - copy the data to the final shape
            if(maskVal == NoMask)
            {
                copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL, incL, lengthL,
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort));
                sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(ReshapeSb.outPort, CopyZpSb.inPort));
            }
            else // need to use mask
            {
                MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor",
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), maskVal, 1, 1);
                sg.addNode(maskSubTensorSb);
                sg.addEdge(reshapeEndShape, maskSubTensorSb, new EdgeInfo(ReshapeSb.outPort, MaskSubTensorSb.inPort));
                copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL, incL, lengthL,
                        (SbData)maskSubTensorSb.getPortData(MaskSubTensorSb.outPort));
                sg.addEdge(maskSubTensorSb, copyEndShape, new EdgeInfo(MaskSubTensorSb.outPort, CopyZpSb.inPort));
            }
            copyEndShape.setMemConstraintsIdx(1);
            sg.addNode(copyEndShape);
            return copyEndShape;
        }
        else
        {
            Shape sliceOffset = new Shape(Calc.getConstList(3, 0));
            Shape inc = new Shape(Calc.getConstList(3, 1));
            List<Integer> sliceLengthDims = new ArrayList<>(finalShape);
            sliceLengthDims.add(1);
            Shape sliceLength = new Shape(sliceLengthDims);
            SliceSb sliceEndShape = new SliceSb("FinalSlice", sliceOffset, inc, sliceLength, (SbData)simdRemoveZp.getPortData(SimdRemoveZpSb.outPort));
            sg.addNode(sliceEndShape);
            sg.addEdge(simdRemoveZp, sliceEndShape, new EdgeInfo(SimdRemoveZpSb.outPort, SliceSb.inPort));
            ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)sliceEndShape.getPortData(SliceSb.outPort), finalShape);
            sg.addNode(reshapeEndShape);
            sg.addEdge(sliceEndShape, reshapeEndShape, new EdgeInfo(SliceSb.outPort, ReshapeSb.inPort));
            int maskVal = finalShape.size() == OnlyOneDimOutput ?
                    SimdAddZpConvert.calcMask(elementsPerVec-(dim0OutWithoutZp%elementsPerVec), elementsPerVec) : NoMask;
            if(maskVal == NoMask)
            {
                copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL, incL, lengthL,
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), true);
                sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(ReshapeSb.outPort, CopyZpSb.inPort));
            }
            else
            {
                MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor",
                        (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), maskVal, 1, 1);
                sg.addNode(maskSubTensorSb);
                sg.addEdge(reshapeEndShape, maskSubTensorSb, new EdgeInfo(ReshapeSb.outPort, MaskSubTensorSb.inPort));
                copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL, incL, lengthL,
                        (SbData)maskSubTensorSb.getPortData(MaskSubTensorSb.outPort));
                sg.addEdge(maskSubTensorSb, copyEndShape, new EdgeInfo(MaskSubTensorSb.outPort, CopyZpSb.inPort));
            }
        }
        copyEndShape.setMemConstraintsIdx(1);
        return copyEndShape;
    }

    // check if data actually many dims, but only one dim is real
    // a dimension counts as real if it is > 1 or it is the simd index; the first dimension is not counted
    private static boolean oneRealDimTensorBasedShape(List<Integer> tensorShape, int simdPhyIdx)
    {
        // E.g. [16,1,5,1] with simdPhyIdx 2 counts only index 2, so it returns true; [16,3,5] with
        // simdPhyIdx 2 counts two dims, so it returns false. A shape with no counted dim also
        // returns true.
        int countRealDim = 0;
        for(int i=1; i<tensorShape.size(); i++)
        {
            if(tensorShape.get(i)>1 || i == simdPhyIdx)
            {
                countRealDim++;
            }
        }
        if(countRealDim>1)
        {
            return false;
        }
        return true;

    }

}
