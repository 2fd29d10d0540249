/*
 * Splits each ConvTileSb node of a graph along its output-channel dimension into a row of smaller
 * ConvTileSb nodes, then concatenates their outputs. replaceAll collects the tags of all
 * ConvTileSb nodes, passes each one to replaceOne, and then runs shape inference once on the
 * result. replaceOne builds a subgraph for one node. It has placeholders for the coeff, bias and
 * ifmap ports, and per output-channel group ("box") a coeff slice, a bias slice, an optional
 * coefficient copy and one conv, all feeding a concat on axis 3. NodeReplacer then swaps that
 * subgraph in for the original node. For unsigned matrix-multiply convs, unsignedMatrixMulReplace
 * adds correction convs that feed the main conv's bias, using ScheduleAllocationSb nodes to order
 * them.
 */
package converter.stages.sb.conv;

import evsaTec.advisors.common.Provider;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConstGeneratorSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.CopyCoeffDecompSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ScheduleAllocationSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.params.ConvQReluQParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 *
 *  break Conv/ConvReluQ over output channel (OCH) dim
 */
public class ConvOch {
    private static final int uint8HalfMl = 128;
    /**
     * Held per instance: the constructor stores it, and replaceOne reads the type this instance
     * was built with.
     */
    private ConvTypeEnum convType;

    /**
     * The type chosen here decides two things in replaceOne: MATRIXMUL enables the unsigned
     * correction path, and FIRSTCONV allows the coefficient copy stage.
     */
    public ConvOch(ConvTypeEnum type){
        convType = type;
    }

    /**
     * The tag list is taken once, before any replacement, so the new ConvTileSb nodes that
     * replaceOne inserts are not found and split again within the same call.
     */
    public NodeGraph replaceAll(NodeGraph inGraph){
		TestOptions.getInstance().logger.info("Starting Conversion of Conv output Channels");
        NodeGraph outGraph = inGraph;

        // A throwaway ConvTileSb is built only to obtain its node type string for the search.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new ConvTileSb("").getNodeType());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            ConvTileSb curNode = (ConvTileSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * The bias element count is dim 3 times dim 0 of the psum data. When that count is smaller
     * than the number of output channels, the bias is treated as broadcast. For example, dim0 = 16
     * and dim3 = 1 against 64 channels gives 16 < 64, which is true.
     */
    public static boolean checkIfBiasBroadcastRequired(SbData psum, int nofOchs){
        int biasSize = psum.getDimSizes(3) * psum.getDimSizes(0);
        return biasSize < nofOchs;
    }

    public NodeGraph replaceOne(NodeGraph inGraph , ConvTileSb origConv) {
        SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
        SbData psum = (SbData) origConv.getPortData(ConvTileSb.biasPort);
        SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);
        // The SIMD widths of coeff and ifmap only serve to ask the advisor whether the coefficient
        // copy stage must also decompress.
        int coeffSimd = coeff.getDimSizes(0);
        int ifmapSimd = ifmap.getDimSizes(0);
        // The real output-channel count is coeff dim 4 scaled by an advisor factor derived from
        // the mantissa shape. For example, dim 4 = 4 with factor 16 gives nofOchs = 64; the cast
        // truncates any fraction.
        double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeff.getMant().getDimSizes());
        int nofOchs = (int) (coeff.getDimSizes(4) * coeffOchFactor);

        int kernelHeight = origConv.getParamData("kernelH").getInt();
        int kernelWidth = origConv.getParamData("kernelW").getInt();

        boolean matMulUnsignedConv = false;
        if (convType.equals(ConvTypeEnum.MATRIXMUL)) {
            matMulUnsignedConv = Provider.converterProvider.getMatrixMulAdvisor().isUnsignedConv(origConv.getInputUnsigned(), origConv.getParamData(ConvTileSb.coeffUnsignedName).getBoolean());
        }

        boolean coeffCopyDecompRequired = Provider.converterProvider.getConvQReluQAdvisor().coeffCopyDecompressionRequired(ifmapSimd, coeffSimd);
        int nbits = origConv.getParamData(ConvQReluQParams.coeffNbits).getInt();
        ConvRoutineParams convRoutineParams = origConv.getConvRoutineParams();
        // Per-box sizes come from the routine parameters. A bias box covers ochs8 * OCH_SIMD
        // channels, and a coeff box covers the same channels divided by the factor, so it is
        // counted in coeff dim-4 units. With ochs8 = 2 and factor 2, a coeff box is OCH_SIMD
        // slices of dim 4.
        int nofOchsPerBoxCoeff =(int) (convRoutineParams.getOchs8() * ConvSb.OCH_SIMD / coeffOchFactor);
        int nofOchsPerBoxBias = convRoutineParams.getOchs8() * ConvSb.OCH_SIMD;
        int smallKh = convRoutineParams.getkH();
        int smallKw = convRoutineParams.getkW();
        // When the routine's kernel is smaller than the node's kernel, this flag is passed to
        // CopyCoeffDecompSb.
        boolean bigKernelConvRequired = smallKh != kernelHeight || smallKw != kernelWidth;
        boolean biasBroadcast = checkIfBiasBroadcastRequired(psum, nofOchs);
        // The LUT stays an empty list unless the node carries coeffDecompLut; the copy stage
        // receives it either way.
        boolean isDecompCoeff = origConv.getParams().containsKey("coeffDecompLut");
        List<Integer> decompressionLut = new ArrayList<>();
        if(isDecompCoeff) {
            decompressionLut = origConv.getParamData("coeffDecompLut").getIntList();
        }

        // The box count rounds up, so the last box may be partial. For example, 100 channels with
        // 32 per box gives 4 boxes.
        int nofBoxes = Calc.divCeil(nofOchs, nofOchsPerBoxBias);

        NodeGraph sg = new NodeGraph();

        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", psum);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);

        // Concatenates along axis 3 with one input per box. Box i is wired to input port i in the
        // loop, so the output order follows the channel order.
        ConcatSb concatOfmap = new ConcatSb("concatOch", 3, nofBoxes, true);
        ConcatSb concatMinmax = new ConcatSb("concatMinMax", 3, nofBoxes, true);
        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(concatOfmap);
        sg.addNode(concatMinmax);

        // The coefficient copy is inserted only when the advisor enables it and this instance
        // handles FIRSTCONV.
        boolean copyCoeff = Provider.converterProvider.getConvQReluQAdvisor().copyCoeff() && convType.equals(ConvTypeEnum.FIRSTCONV);

        // These remaining-channel counters let the last slice shrink to whatever is left. The psum
        // counter is in dim-3 units, which are OCH_SIMD channel groups, hence the division on the
        // next line.
        int coeffOchLeft = coeff.getDimSizes(4);
        int psumOchLeft = psum.getDimSizes(3);
        int nofOchPerBoxBias = nofOchsPerBoxBias / ConvSb.OCH_SIMD;

        // The dummy is only read by unsignedMatrixMulReplace when ochGrpIdx > 0, and by then it
        // has been replaced by the previous box's conv.
        ConvTileSb prevConv = new ConvTileSb("none");
        for (int ochGrpIdx = 0; ochGrpIdx < nofBoxes; ochGrpIdx++){

            String coeffSliceTag = "coeffOchGrp" + ochGrpIdx;
            // The slice starts at ochGrpIdx * nofOchsPerBoxCoeff and takes min(left, per box). For
            // example, dim 4 = 10 with 4 per box gives slices of length 4, 4 and 2, starting at 0,
            // 4 and 8.
            int coeffOutChToSlice = Math.min(coeffOchLeft, nofOchsPerBoxCoeff);
            SliceSb coeffSlice = new SliceSb(coeffSliceTag, coeff, 4, ochGrpIdx * nofOchsPerBoxCoeff, 1, coeffOutChToSlice);
            sg.addNode(coeffSlice);
            sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            ShapeBox lastCoeff;
            String lastCoeffOutPort;
            // In the copy path the slice goes through CopyCoeffDecompSb, and only index 0 of dim 3
            // of its output, with length 1, is used as the conv's coeff.
            if(copyCoeff) {
                CopyCoeffDecompSb coeffCopy = new
                        CopyCoeffDecompSb("coeffCopy" + ochGrpIdx, (SbData) coeffSlice.getPortData(SliceSb.outPort), decompressionLut, convRoutineParams.getIchs32(), coeffCopyDecompRequired, bigKernelConvRequired);
                sg.addNode(coeffCopy);
                sg.addEdge(coeffSlice, coeffCopy, new EdgeInfo(SliceSb.outPort, CopyCoeffDecompSb.inPort));
                SliceSb coeffCopySlice = new SliceSb("coeffCopySlice" + ochGrpIdx, (SbData) coeffCopy.getPortData(CopyCoeffDecompSb.outPort), 3, 0, 1, 1);
                sg.addNode(coeffCopySlice);
                sg.addEdge(coeffCopy, coeffCopySlice, new EdgeInfo(CopyCoeffDecompSb.outPort, SliceSb.inPort));
                lastCoeff = coeffCopySlice;
                lastCoeffOutPort = SliceSb.outPort;
            }
            else {
                lastCoeff = coeffSlice;
                lastCoeffOutPort = SliceSb.outPort;
            }

            String psumSliceTag = "psumOchGrp" + ochGrpIdx;
            String curConvTag = "convOchGrp" + ochGrpIdx;

            // With a broadcast bias, every box slices from index 0. Together with the unchanged
            // psumOchLeft at the end of the loop, this means each box receives the same leading
            // bias slice.
            int psumStartSliceIdx = biasBroadcast ? 0: ochGrpIdx * nofOchPerBoxBias;
            int psumOutChToSlice = Math.min(psumOchLeft, nofOchPerBoxBias);
            SliceSb psumSlice = new SliceSb(psumSliceTag, (SbData) biasPh.getPortData(PlaceHolderSb.outPort), 3, psumStartSliceIdx, 1, psumOutChToSlice);
            sg.addNode(psumSlice);
            sg.addEdge(biasPh, psumSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // Each box's conv reuses the original conv, tile and routine parameters and
            // signedness. The kernel, backoff, bit-width and LUT params are then copied over so
            // that every box behaves like the original.
            ConvTileSb curConv = new ConvTileSb(curConvTag, origConv.getConvParams(),origConv.getTileParams(), false,
                    origConv.getInputUnsigned(), origConv.getParamData(ConvTileSb.coeffUnsignedName).getBoolean(), convRoutineParams);
            curConv.setParamData(ConvQReluQParams.coeffNbits, nbits);

            curConv.setParamData("backOffOptim", origConv.getParamData("backOffOptim"));
            curConv.setParamData("kernelH", origConv.getParamData("kernelH"));
            curConv.setParamData("kernelW", origConv.getParamData("kernelW"));

            boolean isDecomCoeff = origConv.getParams().containsKey("coeffDecompLut");
            if(isDecomCoeff) {
                curConv.setParamData("coeffDecompLut", origConv.getParamData("coeffDecompLut"));
            }

            sg.addNode(curConv);

            // For unsigned matrix-multiply, the bias, ifmap and coeff wiring is delegated so that
            // correction convs can sit between psumSlice and this conv's bias.
            if (matMulUnsignedConv) {
                unsignedMatrixMulReplace(origConv, prevConv, curConv, curConvTag, ochGrpIdx, sg, lastCoeff,
                        lastCoeffOutPort, nofOchsPerBoxBias, ifmapPh, psumSlice, convRoutineParams);
            } else {
                sg.addEdge(psumSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvTileSb.biasPort));
                sg.addEdge(ifmapPh, curConv, new EdgeInfo(PlaceHolderSb.outPort, ConvTileSb.ifmapPort));
                sg.addEdge(lastCoeff, curConv, new EdgeInfo(lastCoeffOutPort, ConvTileSb.coeffPort));
            }
            sg.addEdge(curConv, concatOfmap, new EdgeInfo(ConvSb.ofmapPort, (String) concatOfmap.getInPortNames().get(ochGrpIdx)));

            // Advances the remaining counts after each box. The psum count is left unchanged under
            // broadcast, so every box keeps slicing the full leading group.
            coeffOchLeft-=coeffOutChToSlice;
            psumOchLeft-= biasBroadcast ? 0 : psumOutChToSlice;
            prevConv = curConv;
        }

        // Maps each port of the original conv to the subgraph node and port that takes over its
        // outside connections. Inputs go to the placeholders and the output comes from the concat.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(ConvTileSb.coeffPort, new Tuple2(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.biasPort, new Tuple2(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.ifmapPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.ofmapPort, new Tuple2(concatOfmap, ConcatSb.outPort));

        NodeReplacer nodeReplacer = new NodeReplacer();
        // The replacement is applied to inGraph itself, which is why inGraph is returned;
        // replaceAll keeps the returned graph for the next node.
        nodeReplacer.changeInGraph(inGraph, origConv, sg, portMap, true, true);

        return inGraph;
    }

    //Adds unsigned correction convs whose ofmap feeds the bias of the main conv.
    private static void unsignedMatrixMulReplace(ConvTileSb origConv, ConvTileSb prevConv, ConvTileSb curConv, String curConvTag,
                                                 int ochGrpIdx, NodeGraph sg, ShapeBox coeff, String coeffOutPort, int nofOchsPerBoxBias,
                                                 PlaceHolderSb ifmapPh, SliceSb psumSlice, ConvRoutineParams convRoutineParams) {
        // Two correction convs are built up front, with different unsigned flags. Each is added to
        // the graph only when its case applies below.
        ConvTileSb matMulIfmapUnsignedConvSb = new ConvTileSb(curConvTag + "_unsigned_0", origConv.getConvParams(), origConv.getTileParams()
                , true, true, false, convRoutineParams);
        ConvTileSb matMulCoeffConvSb = new ConvTileSb(curConvTag + "_unsigned_1", origConv.getConvParams(), origConv.getTileParams()
                , true, false, true, convRoutineParams);

        ShapeBox coeffSbUsed = coeff;
        String coeffPortUsed = coeffOutPort;
        // From the second box on, the coeff passes through a ScheduleAllocationSb whose wait input
        // is the previous box's main ofmap. Both the correction convs and the main conv then read
        // the gated output.
        if (ochGrpIdx > 0 ) {
            //add schedule allocation to signal memory allocation wait
            ScheduleAllocationSb coeffSch = new ScheduleAllocationSb(curConvTag + "_CoeffSch", (SbData) coeff.getPortData(coeffOutPort), (SbData) prevConv.getPortData(ConvTileSb.ofmapPort));
            sg.addNode(coeffSch);
            sg.addEdge(coeff, coeffSch, new EdgeInfo(coeffOutPort, ScheduleAllocationSb.inPort));
            sg.addEdge(prevConv, coeffSch, new EdgeInfo(ConvTileSb.ofmapPort, ScheduleAllocationSb.waitPort));
            coeffSbUsed = coeffSch;
            coeffPortUsed = ScheduleAllocationSb.outPort;
        }

        // When the input is unsigned, the first correction conv pairs a generated constant, with
        // exponent ifmapExp - 1 and placed in L1_SDSPC, as its ifmap with this box's coeff.
        if (origConv.getInputUnsigned()) {
            sg.addNode(matMulIfmapUnsignedConvSb);
            ConstGeneratorSb mlConst = new ConstGeneratorSb("mlConst", Arrays.asList(32, 1, 1, 4),
                    Arrays.asList(32, 1, 1, 1), 0,
                    origConv.getParamData(ConvTileSb.ifmapExp).getInt() - 1, 64,
                    false, 2, MemBankNames.L1_SDSPC);
            mlConst.setMemConstraintsIdx(1);
            sg.addEdge(coeffSbUsed, matMulIfmapUnsignedConvSb, new EdgeInfo(coeffPortUsed, ConvTileSb.coeffPort));
            sg.addEdge(mlConst, matMulIfmapUnsignedConvSb, new EdgeInfo(ConstGeneratorSb.outPort, ConvTileSb.ifmapPort));
        }

        // When the coeff is unsigned, the second correction conv uses a generated constant in L2,
        // with exponent coeffExp - 1, as its coeff and the real ifmap as its ifmap. For later
        // boxes the constant is also gated on the previous box's ofmap.
        if (origConv.getParamData(ConvTileSb.coeffUnsignedName).getBoolean()) {
            sg.addNode(matMulCoeffConvSb);
            ConstGeneratorSb mlConst = new ConstGeneratorSb("mlConst", Arrays.asList(32, 1, 1, 4, 1),
                    Arrays.asList(32, 1, 1, 1, 1), 0,
                    origConv.getParamData(ConvTileSb.coeffExpValName).getInt() - 1, 64, false, 2, MemBankNames.L2);
            if (ochGrpIdx > 0) {
                ScheduleAllocationSb coeffConstGenSch = new ScheduleAllocationSb(mlConst.getTag() + "_CoeffConstGenSch", (SbData) mlConst.getPortData(ConstGeneratorSb.outPort), (SbData) prevConv.getPortData(ConvTileSb.ofmapPort));
                sg.addNode(coeffConstGenSch);
                sg.addEdge(mlConst, coeffConstGenSch, new EdgeInfo(ConstGeneratorSb.outPort, ScheduleAllocationSb.inPort));
                sg.addEdge(prevConv, coeffConstGenSch, new EdgeInfo(ConvTileSb.ofmapPort, ScheduleAllocationSb.waitPort));
                sg.addEdge(coeffConstGenSch, matMulCoeffConvSb, new EdgeInfo(ScheduleAllocationSb.outPort, ConvTileSb.coeffPort));
            } else {
                sg.addEdge(mlConst, matMulCoeffConvSb, new EdgeInfo(ConstGeneratorSb.outPort, ConvTileSb.coeffPort));
            }
            sg.addEdge(ifmapPh, matMulCoeffConvSb, new EdgeInfo(SliceSb.outPort, ConvTileSb.ifmapPort));
        }

        // The main conv is set to one shift, whichever correction case applies.
        curConv.setNumOfShiftsParam(1);
        boolean matMulIfmapAndCoeffUnsignedConv = origConv.getInputUnsigned() &&
                origConv.getParamData(ConvTileSb.coeffUnsignedName).getBoolean();
        // When both operands are unsigned, the corrections are chained: psumSlice feeds conv 0's
        // bias, conv 0's ofmap feeds conv 1's bias, and conv 1's ofmap feeds the main conv's bias.
        // The data dependence alone orders them.
        if (matMulIfmapAndCoeffUnsignedConv) {
            sg.addEdge(psumSlice, matMulIfmapUnsignedConvSb, new EdgeInfo(SliceSb.outPort, ConvTileSb.biasPort));
            sg.addEdge(matMulIfmapUnsignedConvSb, matMulCoeffConvSb, new EdgeInfo(ConvTileSb.ofmapPort, ConvTileSb.biasPort));
            sg.addEdge(matMulCoeffConvSb, curConv, new EdgeInfo(ConvTileSb.ofmapPort, ConvTileSb.biasPort));

            sg.addEdge(ifmapPh, curConv, new EdgeInfo(PlaceHolderSb.outPort, ConvTileSb.ifmapPort));
            sg.addEdge(coeffSbUsed, curConv, new EdgeInfo(coeffPortUsed, ConvTileSb.coeffPort));
        } else {
            // The ifmap reaches the main conv only after a schedule node waits on the correction
            // conv's ofmap. This places the main conv's input allocation after the correction,
            // while the correction's ofmap also becomes the main bias.
            if (origConv.getInputUnsigned()) { //matMulCoeffConvSb is unused
                sg.addEdge(psumSlice, matMulIfmapUnsignedConvSb, new EdgeInfo(SliceSb.outPort, ConvTileSb.biasPort));
                ScheduleAllocationSb scheduleAllocationSb0Ifmap = new ScheduleAllocationSb("schdule_" + curConv.getTag(), (SbData) ifmapPh.getPortData(PlaceHolderSb.outPort), (SbData) matMulIfmapUnsignedConvSb.getPortData(ConvTileSb.ofmapPort));
                sg.addNode(scheduleAllocationSb0Ifmap);
                sg.addEdge(ifmapPh, scheduleAllocationSb0Ifmap, new EdgeInfo(PlaceHolderSb.outPort, ScheduleAllocationSb.inPort));
                sg.addEdge(matMulIfmapUnsignedConvSb, scheduleAllocationSb0Ifmap, new EdgeInfo(ConvTileSb.ofmapPort, ScheduleAllocationSb.waitPort));
                sg.addEdge(scheduleAllocationSb0Ifmap, curConv, new EdgeInfo(ScheduleAllocationSb.outPort, ConvTileSb.ifmapPort));

                sg.addEdge(matMulIfmapUnsignedConvSb, curConv, new EdgeInfo(ConvTileSb.ofmapPort, ConvTileSb.biasPort));
                sg.addEdge(coeffSbUsed, curConv, new EdgeInfo(coeffPortUsed, ConvTileSb.coeffPort));
            }
            else {  //matMulIfmapUnsignedConvSb is unused
                sg.addEdge(psumSlice, matMulCoeffConvSb, new EdgeInfo(SliceSb.outPort, ConvTileSb.biasPort));
                ScheduleAllocationSb scheduleAllocationSb0Ifmap = new ScheduleAllocationSb("schdule_" + curConv.getTag(), (SbData) ifmapPh.getPortData(PlaceHolderSb.outPort), (SbData) matMulCoeffConvSb.getPortData(ConvTileSb.ofmapPort));
                sg.addNode(scheduleAllocationSb0Ifmap);
                sg.addEdge(ifmapPh, scheduleAllocationSb0Ifmap, new EdgeInfo(PlaceHolderSb.outPort, ScheduleAllocationSb.inPort));
                sg.addEdge(matMulCoeffConvSb, scheduleAllocationSb0Ifmap, new EdgeInfo(ConvTileSb.ofmapPort, ScheduleAllocationSb.waitPort));
                sg.addEdge(scheduleAllocationSb0Ifmap, curConv, new EdgeInfo(ScheduleAllocationSb.outPort, ConvTileSb.ifmapPort));

                sg.addEdge(matMulCoeffConvSb, curConv, new EdgeInfo(ConvTileSb.ofmapPort, ConvTileSb.biasPort));
                sg.addEdge(coeffSbUsed, curConv, new EdgeInfo(coeffPortUsed, ConvTileSb.coeffPort));
            }
        }
    }
}
