/*
 * Lowers each FlnBox reshape node into a subgraph of primitive boxes and splices that subgraph
 * back into the graph. replaceAll calls replaceOne for each FlnBox found, then runs a
 * mask-subtensor conversion step on the result. replaceOne first unites size-1 dims ahead of the
 * SIMD dim. It then either strips the SIMD zero padding or flattens to a column. Finally it either
 * restores padding with SimdAddZpBox, or uses noAddZp to slice, reshape, optionally mask and copy
 * into the ofmap shape. The subgraph replaces the node through a port map, reshape boxes are
 * folded away and descriptors are re-inferred.
 */
package fenmeRa.converters.flns.reshape;

import converter.stages.ConverterStage;
import converter.stages.boxes.SimdRemoveZpBox;
import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.boxes.general.DReplaceReshapeBoxConvert;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.ReshapeDummyBox;
import dsp.etdmodel.newboxes.boxes.SimdAddZpBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DReshapeL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DReshapeConvertion extends ConverterStage {
    private final static int OnlyOneDimOutput = 2;
    /**
     * Sentinel for no mask; noAddZp compares the computed mask value against it to choose the
     * plain copy path.
     */
    private final static int NoMask = -1;


    public DReshapeConvertion(){
        super("ReshapeConvertion");
    }

    /**
     * Logs the input graph, runs the full replacement and logs the result before returning it.
     */
    public NodeGraph exec(NodeGraph inGraph)
    {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);
        return outGraph;
    }



    /**
     * Works on a copy of the input graph. Tags are collected once up front, and each is looked up
     * in the graph produced by the previous iteration, so every replacement relies on the
     * remaining FlnBox tags staying resolvable. The mask-subtensor step runs after every single
     * replacement, not once at the end.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Conversion of Reshape");
        TestOptions.getInstance().logger.info("------------------------------");

        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for (int idx=0; idx < foundTags.size(); idx++)
        {
            FlnBox curNode = (FlnBox)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
            ConverterStage converterStage = new ConverterStage("outGraphAfterMaskSubTensor_genSbGraph");
            outGraph = converterStage.execStep(new DMaskSubTensorConvert(), outGraph);
        }

        return outGraph;
    }

    /**
     * Reads the ifmap and ofmap descriptors from the node's ports, and the pre-pad channel count
     * and output last-dim size from its parameters. Returns the rewritten graph after replacement,
     * reshape folding and descriptor inference.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode)
    {
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(DReshapeL2P.ifmapName);
        DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(DReshapeL2P.ofmapName);

        Integer nChannelBeforePadIn = origNode.getParamData("nChannelBeforePadIn").getInt();
        Integer sizeOflLastDimOut = origNode.getParamData("sizeOflLastDimOut").getInt();

        NodeGraph sg  = new NodeGraph();    //Sub Graph

        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        Integer simdSize = ifmap.getSimdSize();
        SimdRemoveZpBox simdRemoveZp = new SimdRemoveZpBox("simdRemoveZp");
        ReshapeDummyBox reshapeInsteadRmZp = new ReshapeDummyBox("reshapeInsteadRmZp");

        // Logical size of the ofmap along its SIMD dim; it decides between the add-zp and noAddZp
        // paths and sets the mask width.
        final int dim0OutWithoutZp = ofmap.getLogicSize(ofmap.getSimdFirstDim());
        List<Integer> finalShape = new ArrayList<>(ofmap.getShape());

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        int simdArrIdx = ifmap.getSimdFirstDim();
        DBox lastBox = ifmapPh;
        String lastBoxOutPortName = ifmapPh.getOutPortName();
        // Each pass unites dim 0 with the next dim and re-reads where the SIMD dim now sits; the
        // loop ends once the SIMD dim is at index 0 or the current dim 0 is not 1.
        while(simdArrIdx>0 && ((DTensorDesc) lastBox.getPortData(lastBoxOutPortName)).getShape().get(0) ==1){
            // Each united box takes the previous descriptor, so the SIMD index re-read below
            // reflects all merges so far.
            UniteDimBox uniteDim = new UniteDimBox("uniteLeadingOne", 0, (DTensorDesc) lastBox.getPortData(lastBoxOutPortName));
            sg.addNode(uniteDim);

            sg.addEdge(lastBox, uniteDim, new EdgeInfo(lastBoxOutPortName, uniteDim.getInPortName()));
            lastBox = uniteDim;
            lastBoxOutPortName = uniteDim.getOutPortName();
            simdArrIdx = ((DTensorDesc) lastBox.getPortData(lastBoxOutPortName)).getSimdFirstDim();
        }

        // Example: with simdSize 16, 32 channels gives 32 % 16 = 0, so the tensor is only
        // flattened; 24 channels gives 8, so SimdRemoveZpBox strips the padding.
        boolean needToRemoveZp = nChannelBeforePadIn % simdSize != 0;
        //if the channel count is divisible by the SIMD size, no need to remove zp
        DTensorDesc lastBoxDesc = (DTensorDesc) lastBox.getPortData(lastBoxOutPortName);
        if(!needToRemoveZp){
            int totalSizeOut = Calc.vecProduct(lastBoxDesc.getShape());
            List<Integer> newShapeFinal = new ArrayList<>(Arrays.asList(totalSizeOut, 1));
            // Target is a single column holding every element: a [2,16] descriptor gives
            // totalSizeOut 32 and shape [32, 1].
            reshapeInsteadRmZp=new ReshapeDummyBox("reshapeInsteadRmZp", lastBoxDesc, newShapeFinal);
            sg.addNode(reshapeInsteadRmZp);

            sg.addEdge(lastBox, reshapeInsteadRmZp, new EdgeInfo(ifmapPh.getOutPortName(), reshapeInsteadRmZp.getInPortName()));
        }else{
            simdRemoveZp=new SimdRemoveZpBox("simdRemoveZp", nChannelBeforePadIn, lastBoxDesc);
            sg.addNode(simdRemoveZp);
            sg.addEdge(lastBox, simdRemoveZp, new EdgeInfo(lastBoxOutPortName, simdRemoveZp.getInPortName()));
        }

        // Padding is not re-added when the ofmap has at most one real dim or its logical SIMD size
        // is a multiple of simdSize; with simdSize 16, 48 goes through noAddZp, while 40 on a
        // multi-dim ofmap needs SimdAddZpBox.
        if( oneRealDimTensorBasedShape(finalShape, ofmap.getSimdFirstDim()) || (dim0OutWithoutZp % simdSize == 0)) {
            CopyZpBox copyEndShape = noAddZp(sg, simdRemoveZp, reshapeInsteadRmZp, nChannelBeforePadIn, finalShape, dim0OutWithoutZp, ofmap.getSimdFirstDim());
            // The final copy's output port is set to the original ofmap descriptor.
            copyEndShape.setOutPort(copyEndShape.getOutPortName(), ofmap);
            portMap.put(DReshapeL2P.ofmapName, new Tuple2(copyEndShape, copyEndShape.getOutPortName()));
        }else {
            SimdAddZpBox simdAddZp;
            if(!needToRemoveZp){
                simdAddZp = new SimdAddZpBox("simdAddZp", dim0OutWithoutZp, sizeOflLastDimOut,
                        reshapeInsteadRmZp.getOutPort());
                sg.addEdge(reshapeInsteadRmZp, simdAddZp, new EdgeInfo(reshapeInsteadRmZp.getOutPortName(), simdAddZp.getInPortName()));
            }else{
                // The padding-stripped output gets dim 0 split before SimdAddZpBox, whereas the
                // unpadded path feeds the column reshape straight in.
                SplitDimBox splitBeforeSimdAddZp = new SplitDimBox("splitBeforeSimdAddZp", 0, 1, simdRemoveZp.getOutPort());
                sg.addNode(splitBeforeSimdAddZp);
                sg.addEdge(simdRemoveZp, splitBeforeSimdAddZp, new EdgeInfo(simdRemoveZp.getOutPortName(), splitBeforeSimdAddZp.getInPortName()));

                simdAddZp = new SimdAddZpBox("simdAddZp", dim0OutWithoutZp, sizeOflLastDimOut,
                        splitBeforeSimdAddZp.getOutPort());
                sg.addEdge(splitBeforeSimdAddZp, simdAddZp, new EdgeInfo(splitBeforeSimdAddZp.getOutPortName(), simdAddZp.getInPortName()));
            }
            // In both branches the add-zp node is added after its input edge; the following
            // reshape then sets the ofmap descriptor.
            sg.addNode(simdAddZp);
            ReshapeDummyBox reshapeEndShape =
                    new ReshapeDummyBox("FinalShape", simdAddZp.getOutPort(), ofmap);
            sg.addNode(reshapeEndShape);

            sg.addEdge(simdAddZp, reshapeEndShape, new EdgeInfo(simdAddZp.getOutPortName(), reshapeEndShape.getInPortName()));
            portMap.put(DReshapeL2P.ofmapName, new Tuple2(reshapeEndShape, reshapeEndShape.getOutPortName()));
        }
        // The ifmap entry maps to the placeholder's in port and the ofmap entry to the last box's
        // out port; NodeReplacer reconnects the outer edges through this map.
        portMap.put(DReshapeL2P.ifmapName, new Tuple2(ifmapPh, ifmapPh.getInPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

        // Reshape boxes are replaced on the spliced graph before descriptor inference runs over
        // it.
        DReplaceReshapeBoxConvert removeReshapBox = new DReplaceReshapeBoxConvert();
        NodeGraph newGraphWithoutReshape = removeReshapBox.replaceReshapeBox(newGraph);

        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraphWithoutReshape);

        return inferedGraph;
    }

    /**
     * Builds the tail that reaches finalShape without re-adding zero padding. It ends in a
     * CopyZpBox with zero pads, unit increments and lengths equal to finalShape. The branch taken
     * depends on whether the channel count fills whole vectors and on how many dims of finalShape
     * exceed 1.
     */
    private static CopyZpBox noAddZp(NodeGraph sg, SimdRemoveZpBox simdRemoveZp, ReshapeDummyBox reshapeInsteadRmZp,
                                     Integer nChannelBeforePadIn, List<Integer> finalShape,
                                     int dim0OutWithoutZp, int simdPhyIndex){
        final int nofDimIn = finalShape.size();
        List<Integer> beforePad= Calc.getConstList(nofDimIn, 0);
        List<Integer> afterPad= Calc.getConstList(nofDimIn, 0);
        List<Boolean> padExpFlag = new ArrayList<Boolean>(Collections.nCopies(nofDimIn, false));
        List<Integer> offsetL= Calc.getConstList(nofDimIn, 0);
        List<Integer> incL= Calc.getConstList(nofDimIn, 1);
        List<Integer> lengthL= finalShape;

        SplitDimBox sliceEndShape;
        int elementsPerVec = simdRemoveZp.getOutPort().getSimdSize();
        // A channel count filling whole vectors means the column-reshape path was used, so dim 0
        // of that reshape's output is split.
        if (nChannelBeforePadIn % elementsPerVec == 0)
        {
            List<Integer> sliceOffset = Calc.getConstList(reshapeInsteadRmZp.getOutPort().getShape().size(), 0);
            List<Integer> sliceInc = Calc.getConstList(reshapeInsteadRmZp.getOutPort().getShape().size(), 1);
            List<Integer> sliceLength = reshapeInsteadRmZp.getOutPort().getShape();

            sliceEndShape = new SplitDimBox("FinalSlice", 0, 1, reshapeInsteadRmZp.getOutPort());
            sg.addEdge(reshapeInsteadRmZp, sliceEndShape, new EdgeInfo(reshapeInsteadRmZp.getOutPortName(), sliceEndShape.getInPortName()));
            sg.addNode(sliceEndShape);
        }else {
            List<Integer> sliceOffset = Calc.getConstList(2, 0);
            List<Integer> sliceInc = Calc.getConstList(2, 1);
            int valDimSlice = 1;
            int noSlice = 0;
            // Counts dims larger than 1 and keeps the last such size; [1,40,1] gives noSlice 1,
            // [3,40] gives 2 and [1,1] gives 0.
            for (int dimSlice = 0; dimSlice < finalShape.size(); dimSlice++) {
                if (finalShape.get(dimSlice) > 1) {
                    valDimSlice = finalShape.get(dimSlice);
                    noSlice++;
                }
            }

            // With zero or several non-trivial dims, the stripped data is flattened to a column
            // and sliced to the first product(finalShape) elements. It is then reshaped with the
            // SIMD index and copied into L2, with memory increments taken from the shape's dim
            // distances. This path returns early and never masks.
            if (noSlice != 1) {
                ReshapeDummyBox reshapeBeforeSlice =
                        new ReshapeDummyBox("reshapeBeforeSlice", simdRemoveZp.getOutPort(), List.of(simdRemoveZp.getOutPort().getShape().get(0), 1));
                sg.addNode(reshapeBeforeSlice);
                sg.addEdge(simdRemoveZp, reshapeBeforeSlice, new EdgeInfo(simdRemoveZp.getOutPortName(), reshapeBeforeSlice.getInPortName()));

                final int sliceLengthDimSize = Calc.vecProduct(finalShape);
                sliceOffset = Calc.getConstList(2, 0);
                sliceInc = Calc.getConstList(2, 1);
                List<Integer> sliceLength = List.of(sliceLengthDimSize, 1);

                SliceBox sliceSb = new SliceBox("sliceAfterRmZp", sliceOffset, sliceInc, sliceLength, reshapeBeforeSlice.getOutPort());
                sg.addNode(sliceSb);

                sg.addEdge(reshapeBeforeSlice, sliceSb, new EdgeInfo(reshapeBeforeSlice.getOutPortName(), sliceSb.getInPortName()));

                ReshapeDummyBox reshapeEndShape = new ReshapeDummyBox("FinalShape", sliceSb.getOutPort(), finalShape, simdPhyIndex);
                sg.addNode(reshapeEndShape);

                sg.addEdge(sliceSb, reshapeEndShape, new EdgeInfo(sliceSb.getOutPortName(), reshapeEndShape.getInPortName()));

                CopyZpBox copyEndShape = new CopyZpBox("FinalCopy", beforePad, afterPad, padExpFlag, 0,
                        offsetL, incL, lengthL, reshapeEndShape.getOutPort());
                copyEndShape.getOutPort().setMemInfo(new DMemInfo(MemBankNames.L2));
                copyEndShape.getOutPort().getMemInfo().setMemInc(new Shape(copyEndShape.getOutPort().getShape()).getDimDistances());

                sg.addNode(copyEndShape);
                sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(sliceSb.getOutPortName(), copyEndShape.getInPortName()));
                return copyEndShape;
            }else {//noSlice == 1
                List<Integer> sliceLength = Arrays.asList(valDimSlice, 1);

                // A single non-trivial dim needs only a split of dim 0 of the stripped output
                // before the shared reshape below.
                sliceEndShape = new SplitDimBox("FinalSlice", 0, 1, simdRemoveZp.getOutPort());
                sg.addEdge(simdRemoveZp, sliceEndShape, new EdgeInfo(simdRemoveZp.getOutPortName(), sliceEndShape.getInPortName()));
                sg.addNode(sliceEndShape);
            }
        }

        ReshapeDummyBox reshapeEndShape =
                new ReshapeDummyBox("FinalShape", sliceEndShape.getOutPort(), finalShape);
        sg.addNode(reshapeEndShape);

        sg.addEdge(sliceEndShape, reshapeEndShape, new EdgeInfo(sliceEndShape.getOutPortName(), reshapeEndShape.getInPortName()));

        // A mask is computed only when finalShape has at most one real dim.
        boolean outputIsOneRealDim = oneRealDimTensorBasedShape(finalShape, simdPhyIndex);

        // Example: elementsPerVec 16 and dim0OutWithoutZp 40 give 40 % 16 = 8, so calcMask
        // receives 16 - 8 = 8; a multiple of 16 passes the full 16.
        int maskVal = outputIsOneRealDim ?
                DSimdAddZpConvert.calcMask(elementsPerVec - (dim0OutWithoutZp % elementsPerVec),elementsPerVec) : NoMask;

        CopyZpBox copyEndShape;
        if (maskVal == NoMask)
        {
            copyEndShape = new CopyZpBox("FinalCopy", beforePad, afterPad, padExpFlag, 0,
                    offsetL, incL, lengthL, reshapeEndShape.getOutPort());
            sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(reshapeEndShape.getOutPortName(), copyEndShape.getInPortName()));
        }
        else
        {
            // The mask box sits between the reshape and the copy and is given the SIMD index.
            MaskSubTensorBox maskSubTensorSb = new MaskSubTensorBox("MaskSubTensor", reshapeEndShape.getOutPort(), maskVal, 1, simdPhyIndex);
            sg.addNode(maskSubTensorSb);
            sg.addEdge(reshapeEndShape, maskSubTensorSb, new EdgeInfo(reshapeEndShape.getOutPortName(), maskSubTensorSb.getInPortName()));

            copyEndShape = new CopyZpBox("FinalCopy", beforePad, afterPad, padExpFlag, 0,
                    offsetL, incL, lengthL, maskSubTensorSb.getOutPort());
            sg.addEdge(maskSubTensorSb, copyEndShape, new EdgeInfo(maskSubTensorSb.getOutPortName(), copyEndShape.getInPortName()));
        }

        sg.addNode(copyEndShape);
        return copyEndShape;
    }

    /**
     * Counts dims that are larger than 1 or sit at the SIMD index, and reports whether at most one
     * was counted. [1,1,40] with SIMD index 2 counts 1 and is true, [3,1,40] counts 2 and is
     * false, and an empty shape counts 0 and is true.
     */
    private static boolean oneRealDimTensorBasedShape(List<Integer> tensorShape, int simdPhyIdx){
        int countRealDim = 0;
        for(int i=0;i<tensorShape.size();i++){
            if(tensorShape.get(i)>1 || i == simdPhyIdx){
                countRealDim++;
            }
        }

        if(countRealDim > 1){
            return false;
        }else {
            return true;
        }
    }

   /**
    * Drops each size-1 dim before simdIdx, not only leading ones, and keeps every dim from simdIdx
    * on; [1,4,1,16] with simdIdx 3 becomes [4,16], and [2,1,16,1] with simdIdx 2 becomes [2,16,1].
    */
   private static List<Integer> getShapeNoLeadingOnes(List<Integer> ifmapShape, int simdIdx){
       List<Integer> inShapeNoLeadingOnes = new ArrayList<>();

       for (int idx = 0; idx < ifmapShape.size(); idx++)
       {
           int curDimSize = ifmapShape.get(idx);

           if (idx >= simdIdx)
           {
               inShapeNoLeadingOnes.add(curDimSize);
           }
           else if (curDimSize > 1)
           {
               inShapeNoLeadingOnes.add(curDimSize);
           }
       }
        return inShapeNoLeadingOnes;
   }
}
