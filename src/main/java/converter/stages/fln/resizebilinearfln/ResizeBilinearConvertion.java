/*
 * Rewrites every ResizeBilinearTileSb node as a subgraph of primitive blocks. A placeholder takes
 * the ifmap, and zero-point copy blocks extract either four stride-2 phases (bilinear) or one
 * stride-1 copy (nearest). In 8-bit mode each copy is promoted and split into two channel slices,
 * and one CropResize runs per slice before a concat and a 16-to-8 requantize. Otherwise a single
 * CropResize consumes the copies directly. replaceAll finds the tiles by type and calls replaceOne
 * for each; replaceOne hands the subgraph to NodeReplacer.changeInGraph and returns the same graph
 * object it received.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.CropResizeSb;
import converter.stages.sb.blocks.EndSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.PromoteShiftSb;
import converter.stages.sb.blocks.ResizeBilinearTileSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.Vquant2to1Sb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ResizeBilinearL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * converter stage, replaces the incoming node /ResizeBilinearTileSb with a set of ruban primitive nodes
 * if needed: Divide by 2 Copy of the ifmap + corresponding cropResize
 */

public class ResizeBilinearConvertion extends ConverterStage {

    /**
     * creates the ResizeBilinearConvertion Convertion stage
     */
    public ResizeBilinearConvertion() {
        super("ResizeBilinearConvertion");
    }

    /**
     * execute replaceAll and write input and output graphs
     * @param inGraph - the input graph of this stage
     * @return the new graph with replaced ResizeBilinearTileSb blocks
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph;
        // replaceAll works on the graph it is given rather than a copy, so the written in-graph
        // and out-graph are the same object after the stage runs.
        outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * if incoming node is of ResizeBilinearTileSb type, call function to replace it in the new graph
     * @param inGraph - the incoming graph
     * @return the new graph with replaced ResizeBilinearTileSb blocks
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of ResizeBilinear Fln");

        // The tag list is collected once before the loop, so nodes created by a replacement are
        // never revisited. Each node is looked up by tag in the current graph because replaceOne
        // keeps changing it.
        NodeGraph outGraph = inGraph;
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ResizeBilinearTileSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            ResizeBilinearTileSb curNode = (ResizeBilinearTileSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    /**
     * add ruban implementation for resize, based on copies (with zero point) of the ifmap
     * bilinear mode:
     *     get 4 copy of original ifmap with start coord at: (0,0),(0,1),(1,0),(1,1)
     *     each copy has stride of 2
     *     each copy is padded after with zero point
     *     then: 4 copy is fed to cropResize block
     * nearest mode:
     *     a single copy of the ifmap with stride 1 is fed to cropResize block
     * @param inGraph - the incoming graph
     * @param origNode - the specific node to replace
     * @return the new graph with replaced ResizeBilinearTileSb block
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, ResizeBilinearTileSb origNode){
        SbData ifmap =      (SbData)origNode.getPortData(ResizeBilinearTileSb.inPort);
        int ifmapSimd =      ifmap.getDimSizes(0);
        int ifmapHeight =    ifmap.getDimSizes(1);
        int ifmapWidth =     ifmap.getDimSizes(2);
        int ifmapNofIchGrp = ifmap.getDimSizes(3);
        SbData ofmap = (SbData)origNode.getPortData(ResizeBilinearTileSb.outPort);
        // The two exponents are used only on the 8-bit path, where their difference becomes the
        // requantize shift.
        int expIn =             origNode.getParamData(ResizeBilinearTileSb.expIn).getInt();
        int expOut =            origNode.getParamData(ResizeBilinearTileSb.expOut).getInt();
        int nItemsOutX =        origNode.getParamData(ResizeBilinearTileSb.nItemsOutX).getInt();
        int nItemsOutY =        origNode.getParamData(ResizeBilinearTileSb.nItemsOutY).getInt();
        boolean mode8Bit =      origNode.getParamData(ResizeBilinearTileSb.mode8Bit).getBoolean();
        int startX =            origNode.getStartX();
        int startY =            origNode.getStartY();
        int rateX =             origNode.getRateX();
        int rateY =             origNode.getRateY();
        String tag =            origNode.getTag();
        boolean modeNearest =  origNode.getParamData(ResizeBilinearTileSb.modeNearest).getBoolean();

        // Every copy block gets a mantissa shift of zero and no unsigned-to-signed conversion.
        boolean cpIfmapUnsigned2signed = false;
        int cpIfmapMantShift = 0;
        //Get outputUnsigned
        List<String> foundTagsEnds = FindNode.FindNodeTagsByType(inGraph, new EndSb("").getNodeType());//final buffer opType
        boolean outputUnsigned = ((EndSb) inGraph.getNodeByTag(foundTagsEnds.get(0))).getDescriptor().getMant().getUnsigned();

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        //input placeholder block
        PlaceHolderSb placeHolderSb = new PlaceHolderSb("ifmapPH" + tag, ifmap);
        sg.addNode(placeHolderSb);
        // The port map ties the tile's original input port to the placeholder's input, so the
        // replacer reconnects the outer producer there.
        portMap.put(ResizeBilinearTileSb.inPort, new Tuple2<>(placeHolderSb, PlaceHolderSb.inPort));

        // Filled in loop order, with w outer and h inner. Without 8-bit, index p = 2w+h gives
        // 0=(h0,w0), 1=(h1,w0), 2=(h0,w1), 3=(h1,w1). With 8-bit, each phase adds two slices, so
        // index 2p+c holds channel slice c of phase p.
        List<ShapeBox> cropResizeInputList = new ArrayList<>();

        //Ceil method if ifmap W/H==1
        int nItemsInX = ifmapHeight;
        // In bilinear mode a height or width of 1 is reported to CropResize as 2. For example, a
        // 1x5 ifmap gives nItemsInX=2 and nItemsInY=5. This matches each copy holding one real row
        // plus the one zero-point row appended below.
        int nItemsInY = ifmapWidth;
        if((ifmapHeight == 1) && (!modeNearest))
            nItemsInX = 2;
        if((ifmapWidth == 1) && (!modeNearest))
            nItemsInY = 2;

        // Nearest mode uses one phase with stride 1, giving one copy. Bilinear uses 2x2 phases
        // with stride 2, giving four copies.
        int copyHWNofPhases = (modeNearest) ? 1 : 2;
        int copyHWInc = (modeNearest) ? 1 : 2;
        for(int w=0; w<copyHWNofPhases; w++) {
            for (int h = 0; h < copyHWNofPhases; h++) {
                //copyZP
                int fixedH = (ifmapHeight == 1) ? 0 : h;
                int fixedW = (ifmapWidth == 1) ? 0 : w;
                List<Integer> ifmapOffset = Arrays.asList(0, fixedH, fixedW, 0);
                List<Integer> ifmapInc = Arrays.asList(1, copyHWInc, copyHWInc, 1);
                // The phase length is the number of stride-2 positions from the offset. For height
                // 5, h=0 gives ceil(5/2)=3 rows (0,2,4) and h=1 gives ceil(4/2)=2 rows (1,3). For
                // height 1, both phases give 1.
                int lengthH = (int) Math.ceil((ifmapHeight - fixedH)/2.0);
                int lengthW = (int) Math.ceil((ifmapWidth - fixedW)/2.0);
                if(modeNearest) {//No inc
                    // With stride 1 the single copy must cover the whole ifmap, so the halved
                    // lengths are discarded.
                    lengthH = ifmapHeight;
                    lengthW = ifmapWidth;
                }
                List<Integer> ifmapLength = Arrays.asList(ifmapSimd, lengthH, lengthW, ifmapNofIchGrp);
                List<Integer> beforePad = Arrays.asList(0, 0, 0, 0);
                // Each copy appends one zero-point row and one zero-point column after its data,
                // and pads nothing before it.
                List<Integer> afterPad = Arrays.asList(0, 1, 1, 0);
                List<Boolean> padExp = Arrays.asList(false, false, false, false);
                CopyZpSb copyZpSb = new CopyZpSb("copyH" + h + "W" + w, beforePad, afterPad, padExp, ifmapOffset, ifmapInc, ifmapLength, cpIfmapMantShift, cpIfmapUnsigned2signed, ifmap);
                copyZpSb.setMemConstraintsIdx(2);
                sg.addNode(copyZpSb);
                sg.addEdge(placeHolderSb, copyZpSb, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));

                // In 8-bit mode each copy is promoted, then split along dimension 3 into channel
                // groups 0 and 1. Each slice keeps 16 lanes in dimension 0 and the phase's lengthH
                // x lengthW.
                if(mode8Bit){
                    //PromoteShift
                    PromoteShiftSb promoteShiftSb = new PromoteShiftSb("promoteH" + h + "W" + w,
                            (SbData)copyZpSb.getPortData(CopyZpSb.outPort), false, 3);
                    sg.addNode(promoteShiftSb);
                    sg.addEdge(copyZpSb, promoteShiftSb, new EdgeInfo(CopyZpSb.outPort, PromoteShiftSb.inPort));

                    //Slice C (2x16)
                    for (int c = 0; c < 2; c++) {

                        Shape sliceOffset = Shape.of(0, 0, 0, c);
                        Shape sliceInc = Shape.of(1, 1, 1, 1);
                        Shape sliceLength = Shape.of(16, lengthH, lengthW, 1);
                        SliceSb sliceSb = new SliceSb("ifmapSliceC" + c, sliceOffset, sliceInc, sliceLength,
                                (SbData) promoteShiftSb.getPortData(PromoteShiftSb.outPort));
                        sg.addNode(sliceSb);
                        sg.addEdge(promoteShiftSb, sliceSb, new EdgeInfo(PromoteShiftSb.outPort, SliceSb.inPort));

                        cropResizeInputList.add(sliceSb);
                    }
                } else {
                    cropResizeInputList.add(copyZpSb);
                }
            }
        }//w

        // Each CropResize receives only the slices of one channel group. Even list indices hold
        // group 0 and odd indices hold group 1.
        if(mode8Bit) { //2 channels cropResize + concat
            String sliceOut = SliceSb.outPort;
            CropResizeSb cropResizeSb0;
            CropResizeSb cropResizeSb1;
            // Nearest mode produced one phase, so only list entries 0 and 1 exist, one slice per
            // channel group.
            if(modeNearest) {
                cropResizeSb0 = new CropResizeSb("cropResizeC0",
                        (SbData)cropResizeInputList.get(0).getPortData(sliceOut),
                        startX,startY,rateX,rateY,nItemsInX,nItemsInY,nItemsOutX,nItemsOutY,modeNearest,0);
                sg.addNode(cropResizeSb0);
                sg.addEdge(cropResizeInputList.get(0), cropResizeSb0, new EdgeInfo(SliceSb.outPort,CropResizeSb.input0Port));

                cropResizeSb1 = new CropResizeSb("cropResizeC1",
                        (SbData)cropResizeInputList.get(1).getPortData(sliceOut),
                        startX,startY,rateX,rateY,nItemsInX,nItemsInY,nItemsOutX,nItemsOutY,modeNearest,0);
                sg.addNode(cropResizeSb1);
                sg.addEdge(cropResizeInputList.get(1), cropResizeSb1, new EdgeInfo(SliceSb.outPort,CropResizeSb.input0Port));
            } else {
                // Entries 0, 2, 4 and 6 are the group-0 slices of phases (h0,w0), (h1,w0), (h0,w1)
                // and (h1,w1), wired to inputs 0 to 3 in that order.
                cropResizeSb0 = new CropResizeSb("cropResizeC0",
                        (SbData)cropResizeInputList.get(0).getPortData(sliceOut),
                        (SbData)cropResizeInputList.get(2).getPortData(sliceOut),
                        (SbData)cropResizeInputList.get(4).getPortData(sliceOut),
                        (SbData)cropResizeInputList.get(6).getPortData(sliceOut),
                        startX,startY,rateX,rateY,nItemsInX,nItemsInY,nItemsOutX,nItemsOutY,modeNearest,0);
                sg.addNode(cropResizeSb0);
                sg.addEdge(cropResizeInputList.get(0), cropResizeSb0, new EdgeInfo(SliceSb.outPort,CropResizeSb.input0Port));
                sg.addEdge(cropResizeInputList.get(2), cropResizeSb0, new EdgeInfo(SliceSb.outPort,CropResizeSb.input1Port));
                sg.addEdge(cropResizeInputList.get(4), cropResizeSb0, new EdgeInfo(SliceSb.outPort,CropResizeSb.input2Port));
                sg.addEdge(cropResizeInputList.get(6), cropResizeSb0, new EdgeInfo(SliceSb.outPort,CropResizeSb.input3Port));

                // Entries 1, 3, 5 and 7 are the matching group-1 slices, in the same phase order
                // as cropResizeC0.
                cropResizeSb1 = new CropResizeSb("cropResizeC1",
                        (SbData)cropResizeInputList.get(1).getPortData(sliceOut),
                        (SbData)cropResizeInputList.get(3).getPortData(sliceOut),
                        (SbData)cropResizeInputList.get(5).getPortData(sliceOut),
                        (SbData)cropResizeInputList.get(7).getPortData(sliceOut),
                        startX,startY,rateX,rateY,nItemsInX,nItemsInY,nItemsOutX,nItemsOutY,modeNearest,0);
                sg.addNode(cropResizeSb1);
                sg.addEdge(cropResizeInputList.get(1), cropResizeSb1, new EdgeInfo(SliceSb.outPort,CropResizeSb.input0Port));
                sg.addEdge(cropResizeInputList.get(3), cropResizeSb1, new EdgeInfo(SliceSb.outPort,CropResizeSb.input1Port));
                sg.addEdge(cropResizeInputList.get(5), cropResizeSb1, new EdgeInfo(SliceSb.outPort,CropResizeSb.input2Port));
                sg.addEdge(cropResizeInputList.get(7), cropResizeSb1, new EdgeInfo(SliceSb.outPort,CropResizeSb.input3Port));
            }

            //concat C dim
            List<SbData> concatInputs = Arrays.asList((SbData)cropResizeSb0.getPortData(CropResizeSb.outputPort),
                    (SbData)cropResizeSb1.getPortData(CropResizeSb.outputPort));
            // The two per-group results are joined back into one tensor along dimension 3, the
            // dimension the slices were cut from.
            ConcatSb concatSb = new ConcatSb("ConcatChannels",3,2,concatInputs,true);
            sg.addNode(concatSb);
            sg.addEdge(cropResizeSb0, concatSb, new EdgeInfo(CropResizeSb.outputPort, "input0"));
            sg.addEdge(cropResizeSb1, concatSb, new EdgeInfo(CropResizeSb.outputPort, "input1"));

            //vquant16to8
            int simd = ofmap.getDimSizes(0);
            // The requantize mode follows the tile's output SIMD and the signedness read from the
            // EndSb. The shift is expIn minus expOut, so equal exponents give a shift of 0.
            int modeType = simdToModeType(simd, outputUnsigned);
            Vquant2to1Sb vquant2to1Sb = new Vquant2to1Sb("vquant16to8",
                    (SbData)concatSb.getPortData(ResizeBilinearL2P.outputName),
                    modeType, 3, expIn-expOut);
            sg.addNode(vquant2to1Sb);
            sg.addEdge(concatSb, vquant2to1Sb, new EdgeInfo(ConcatSb.outPort, Vquant2to1Sb.inPort));
            // On the 8-bit path the tile's output port is rebound to the requantize output, so
            // downstream consumers read the requantized data.
            portMap.put(ResizeBilinearTileSb.outPort, new Tuple2<>(vquant2to1Sb, Vquant2to1Sb.outPort));

        } else { //single cropResize
            //cropResize (input:cropResizeInputList + param from origNode)
            String cpZpOutPort = CopyZpSb.outPort;
            CropResizeSb cropResizeSb;
            // Nearest mode feeds the single full copy to input 0. Bilinear feeds the four phase
            // copies to inputs 0 to 3 in list order: (h0,w0), (h1,w0), (h0,w1), (h1,w1).
            if(modeNearest) {
                cropResizeSb = new CropResizeSb("cropResize",
                        (SbData)cropResizeInputList.get(0).getPortData(cpZpOutPort),
                        startX, startY, rateX, rateY, nItemsInX, nItemsInY, nItemsOutX, nItemsOutY, modeNearest,0);
                sg.addNode(cropResizeSb);
                sg.addEdge(cropResizeInputList.get(0), cropResizeSb, new EdgeInfo(CopyZpSb.outPort, CropResizeSb.input0Port));
            } else {
                cropResizeSb = new CropResizeSb("cropResize",
                        (SbData)cropResizeInputList.get(0).getPortData(cpZpOutPort),
                        (SbData)cropResizeInputList.get(1).getPortData(cpZpOutPort),
                        (SbData)cropResizeInputList.get(2).getPortData(cpZpOutPort),
                        (SbData)cropResizeInputList.get(3).getPortData(cpZpOutPort),
                        startX, startY, rateX, rateY, nItemsInX, nItemsInY, nItemsOutX, nItemsOutY, modeNearest,0);
                sg.addNode(cropResizeSb);
                sg.addEdge(cropResizeInputList.get(0), cropResizeSb, new EdgeInfo(CopyZpSb.outPort, CropResizeSb.input0Port));
                sg.addEdge(cropResizeInputList.get(1), cropResizeSb, new EdgeInfo(CopyZpSb.outPort, CropResizeSb.input1Port));
                sg.addEdge(cropResizeInputList.get(2), cropResizeSb, new EdgeInfo(CopyZpSb.outPort, CropResizeSb.input2Port));
                sg.addEdge(cropResizeInputList.get(3), cropResizeSb, new EdgeInfo(CopyZpSb.outPort, CropResizeSb.input3Port));
            }
            portMap.put(ResizeBilinearTileSb.outPort, new Tuple2<>(cropResizeSb, CropResizeSb.outputPort));
        }

        // The replacer swaps origNode for the subgraph and uses portMap to reconnect the tile's
        // original input and output. The method then returns inGraph itself.
        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

        return inGraph;
    }

    /**
     * converts simd to modetype
     *  8 bits => mode 0 (mode 3 if unsigned)
     *  16 bits => mode 1
     *  32 bits => mode 2
     *  otherwise => mode 0
     * @param simd - the simd of ifmap
     * @param unsignedFlag - if the needed signal is unsigned signal, the matching unsigned mode will be returned
     * @return the matching modetype (vquant or crpAccum)
     */
    public static int simdToModeType(int simd, boolean unsignedFlag){
        // Bits per lane are derived from a 256-bit vector. SIMD 32 gives 8 bits, so mode 0, or
        // mode 3 when unsigned. SIMD 16 gives 16 bits and mode 1, and SIMD 8 gives 32 bits and
        // mode 2. A SIMD that does not divide 256 cleanly, such as 20 giving 12, falls to mode 0,
        // and SIMD 0 throws ArithmeticException.
        int nofBits = 256/simd;

        switch (nofBits) {
            case 8:
                return (unsignedFlag) ? 3 : 0;
            case 16:
                return 1;
            case 32:
                return 2;
            default:
                return 0;
        }
    }
}
