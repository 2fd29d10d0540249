/*
 * Replaces each dilated convolution node in a graph with an equivalent set of undilated
 * convolutions, one per dilation phase, whose outputs a mixer interleaves back into the original
 * output layout. exec fixes the shared convolution type, then replaceAll visits every FlnSb node
 * and hands each to replaceOne. replaceOne reads the dilation, kernel and padding, and either
 * returns early or builds a subgraph. In that subgraph a SliceSb cuts out one ifmap phase per kept
 * (H, W) offset and feeds a copied FlnSb with stride 1 and per-phase padding. Every phase after
 * the first receives its inputs through ScheduleSb nodes that wait on the previous phase's ofmap.
 * NodeReplacer then splices the subgraph in place of the original node, and shape inference runs
 * on the result.
 */
package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MixerSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ScheduleSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvParams;
import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.math.general.Layouts;

public class DilatedConvConvert extends ConverterStage {
    /**
     * This is static, so every call to replaceAll and replaceOne uses the value from the most
     * recent constructor or exec call. exec sets it from this instance first.
     */
    private static ConvTypeEnum convTypeEnum;
    /**
     * Convolution type given to the constructor, copied into the static field at each exec so
     * replaceOne sees this instance's type.
     */
    private final ConvTypeEnum origConvType;

    public DilatedConvConvert(ConvTypeEnum origConvtype) {
        super("DilatedConvConvert");
        origConvType = origConvtype;
        convTypeEnum = origConvtype;
    }

    /**
     * Writes the input graph, restores the shared type from this instance, converts, and writes
     * the output before returning it.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        convTypeEnum = origConvType;
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Works on a copy of the input graph and converts the FlnSb nodes in the order FindNode
     * returns them.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Conv output Channels");

        NodeGraph outGraph = new NodeGraph(inGraph);

        // The tag list is collected once, before any replacement, so nodes that replaceOne adds
        // are not visited again in this loop.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            // Each lookup uses the graph returned by the previous replaceOne, which already
            // contains the earlier replacements.
            FlnSb curNode = (FlnSb) (outGraph.getNodeByTag(foundTags.get(idx)));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * @return (pre padding, post padding) of the phase starting at the given offset
     */
    private static Tuple2<Integer, Integer> GetPhasePrePostPad(int ifmapEdge, int dilation, int offset, int edgePreP, int edgePostP) {
        // pre counts the leading pad positions of this phase, that is positions offset -
        // k*dilation that are at least -edgePreP, so it is (edgePreP + offset) / dilation.
        // Example: edgePreP 1, offset 1, dilation 2 gives 1, the position -1; offset 0 gives 0.
        int res;
        // overlap is the number of trailing pad positions that lie before this phase's first point
        // past the edge. Example: ifmapEdge 5, dilation 2, offset 0: the phase holds 0, 2, 4, so
        // (5 - 0) % 2 = 1, overlap = 1, and the next phase point is 6.
        int overlap = (dilation - (ifmapEdge - offset) % dilation) % dilation;
        if (edgePostP - overlap > 0) {
            // Counts this phase's points among the post-padding positions, starting overlap
            // positions after the edge and stepping by dilation. With the numbers above and
            // edgePostP 2, this gives 1 + (2 - 1 - 1) / 2 = 1, the position 6. If the padding does
            // not reach past the overlap, the count is 0.
            res = 1 + (edgePostP - 1 - overlap) / dilation;
        } else {
            res = 0;
        }
        return new Tuple2<>((edgePreP + offset) / dilation, res);
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        // A product of 1 means both dilations are 1, so the node is returned untouched.
        int dilatedH = origNode.getParamData(ConvQrQL2P.dilationHName).getInt();
        int dilatedW = origNode.getParamData(ConvQrQL2P.dilationWName).getInt();
        if ((dilatedH * dilatedW) == 1) {
            return inGraph;
        }
        SbData coeff = (SbData) origNode.getPortData(ConvQrQL2P.coeffName);
        SbData bias = (SbData) origNode.getPortData(ConvQrQL2P.biasName);
        SbData ifmap = (SbData) origNode.getPortData(ConvQrQL2P.ifmapName);
        SbData deltaQInfo = (SbData) origNode.getPortData("deltaQInfo");
        SbData ofmap = (SbData) origNode.getPortData(ConvQrQL2P.ofmapName);
        SbData lut = (SbData) origNode.getPortData("lut");
        SbData res = (SbData) origNode.getPortData(ConvQrQL2P.resName);
        // Dimension indices follow the cHWC order used for the slices below: 0 is the SIMD part, 1
        // is H, 2 is W and 3 is channels.
        int ifmapH = ifmap.getDimSizes(1);
        int ifmapW = ifmap.getDimSizes(2);
        int ochGrps = ofmap.getDimSizes(3);
        int ifmapSimd = ifmap.getDimSizes(0);

        boolean isConvGroup = convTypeEnum == ConvTypeEnum.GRCONV2D;

        // Grouped convolutions take their kernel size from the stored original kernel parameters,
        // while other convolutions read it from the coeff shape.
        int kH = isConvGroup ? origNode.getParamData("origKernelH").getInt() : coeff.getDimSizes(1);
        int kW = isConvGroup ? origNode.getParamData("origKernelW").getInt() : coeff.getDimSizes(2);

        if (kH == 1) { // don't look for dilation on the padded edges
            dilatedH = 1;
        }
        if (kW == 1) {
            dilatedW = 1;
        }

        // For grouped convolutions the kernel is widened by the stored kernel padding only after
        // the 1-wide check, so that padding never brings back a dilation that was just dropped.
        kH = kH + (isConvGroup ? origNode.getParamData("padOfKh").getInt():0);
        kW = kW + (isConvGroup ? origNode.getParamData("padOfKw").getInt():0);

        // When no dilation remains, the node is updated in place and the same graph is returned,
        // so no subgraph is built.
        if (dilatedH == 1 && dilatedW == 1) {
            origNode.setParamData("dilationH", 1);
            origNode.setParamData("dilationW", 1);
            return inGraph;
        }

        int pHTop = origNode.getParamData("zpHTop").getInt();
        int pHLow = origNode.getParamData("zpHLow").getInt();
        int pWLeft = origNode.getParamData("zpWLeft").getInt();
        int pWRight = origNode.getParamData("zpWRight").getInt();

        /*
        square 2x2 / 3x3 kernels whose routine can handle the dilation along W:
        keep the W dilation inside the convolution and split into phases along H only
        */
        boolean dilationOptimizationFlag = false;
        int origDilatedW = 1;
        // The condition on kH * ifmapW must hold for this path to be taken, together with a square
        // 2x2 or 3x3 kernel and the advisor accepting the dilation case.
        boolean tillingPossible = ((kH * ifmapW) < ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE);
        if ((kH == kW) &&
                ((kH == 3) || (kH == 2)) &&
                dilationOptimizationCase(kH, kW, dilatedW).first &&
                tillingPossible) {
            // With only W dilation left, the routine handles all of it: the node keeps dilation W
            // and the graph is returned unchanged.
            if (dilatedH == 1) {
                origNode.setParamData(ConvQrQL2P.dilationHName, 1);
                origNode.setParamData(ConvQrQL2P.dilationWName, dilatedW);
                return inGraph;
            } else {
                // The W dilation moves into each phase node's dilationW parameter. Setting
                // dilatedW to 1 makes the loops below produce a single W phase that spans the full
                // width.
                origDilatedW = dilatedW;
                dilatedW = 1;
                dilationOptimizationFlag = true;
            }
        }

        Shape ifmapShape = ifmap.getMant();

        NodeGraph sg = new NodeGraph();

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
        PlaceHolderSb resPh = new PlaceHolderSb("resPh", res);

        // lut and res are mapped to their placeholders before the other ports, and the
        // LinkedHashMap keeps this insertion order for NodeReplacer.
        portMap.put("lut", new Tuple2<>(lutPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.resName, new Tuple2<>(resPh, PlaceHolderSb.inPort));

        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(deltaQInfoPh);
        sg.addNode(lutPh);
        sg.addNode(resPh);

        int paddedH = ifmapH + pHTop + pHLow;
        int paddedW = ifmapW + pWLeft + pWRight;

        // paddedKh is the span the dilated kernel covers. Example: kH 3 with dilatedH 2 covers 5
        // rows.
        int paddedKh = 1 + (kH - 1) * dilatedH;
        int paddedKw = 1 + (kW - 1) * dilatedW;

        // The number of H phases that produce output is the count of output rows, capped by the
        // dilation and at least 1. Example: ifmapH 5 with no padding, kH 3 and dilatedH 2 gives 5
        // - 5 + 1 = 1, so only one H phase is kept. With ifmapH 10 it gives min(2, 6) = 2.
        int nofRealConvH = Math.min(dilatedH, Math.max((paddedH - paddedKh + 1), 1));
        int nofRealConvW = Math.min(dilatedW, Math.max((paddedW - paddedKw + 1), 1));

        if (kH == 1) {
            nofRealConvH = 1;
        }
        if (kW == 1) {
            nofRealConvW = 1;
        }

        // The mixer's interleave factors are the kept phase counts along H and W.
        MixerSb mixer = new MixerSb("mixer", Arrays.asList(1, nofRealConvH, nofRealConvW, 1));
        sg.addNode(mixer);

        /*
        divide the ifmap in phases
        phase - the set of ifmap points that have the same offset modulo the dilation
        */
        int ifmapIncH = dilatedH;
        int ifmapIncW = dilatedW;

        // phase per width
        FlnSb prevPhase = new FlnSb("");
        boolean isFirstPhase = true;
        for (int wPhase = 0; wPhase < dilatedW; wPhase++) {
            // Padding shifts which output phase an input phase feeds. Example: pWLeft 1 and
            // dilatedW 2 map wPhase 0 to mixer index 1 and wPhase 1 to index 0. Phases whose index
            // reaches nofRealConvW produce no output and are skipped.
            int mixerWIndex = ((wPhase + pWLeft) % (dilatedW));

            if (mixerWIndex >= nofRealConvW) {
                continue;
            }

            //phase per height
            for (int hPhase = 0; hPhase < dilatedH; hPhase++) {
                int mixerHIndex = ((hPhase + pHTop) % (dilatedH));

                if (mixerHIndex >= nofRealConvH) {
                    continue;
                }

                // padding to the phase offset
                Tuple2<Integer, Integer> phasePrePostPadH = GetPhasePrePostPad(ifmapH, dilatedH, hPhase, pHTop, pHLow);
                Tuple2<Integer, Integer> phasePrePostPadW = GetPhasePrePostPad(ifmapW, dilatedW, wPhase, pWLeft, pWRight);

                // assign convolution params like stride and padding to the conversion FlnSb
                ConvParams newConvParams = new ConvParams(1, 1, phasePrePostPadH.first, phasePrePostPadH.second,
                        phasePrePostPadW.first, phasePrePostPadW.second, false);

                // set data dimensions
                int ifmapLengthH = getIfmapPhase(ifmapH, dilatedH, hPhase);
                int ifmapLengthW = getIfmapPhase(ifmapW, dilatedW, wPhase);

                Shape ifmapOffset = Shape.setByIndexList(Layouts.cHWC.asList(),
                        Arrays.asList(0, hPhase, wPhase, 0));

                Shape ifmapInc = Shape.setByIndexList(Layouts.cHWC.asList(),
                        Arrays.asList(1, ifmapIncH, ifmapIncW, 1));

                Shape ifmapLength = Shape.setByIndexList(Layouts.cHWC.asList(),
                        Arrays.asList(ifmapSimd, ifmapLengthH, ifmapLengthW, ifmapShape.getDimSizes(3)));


                // The node tag combines the phase's slice size and padding, its mixer position,
                // and its ifmap offset. Two phases with the same shape and padding therefore share
                // the same tileTypeStr prefix.
                String ofssetStr = "offH" + Integer.toString(hPhase) + "W" + Integer.toString(wPhase);
                String ifmapSliceTag = "IfmapSlicePhase_" + ofssetStr;
                String phasePadStr = "pad" + Integer.toString(phasePrePostPadH.first) + Integer.toString(phasePrePostPadH.second) +
                        Integer.toString(phasePrePostPadW.first) + Integer.toString(phasePrePostPadW.second);
                String tileTypeStr = "dPhaseTypeH" + ifmapLengthH + "W" + ifmapLengthW + phasePadStr;
                String tileIdxStr = "phaseH" + mixerHIndex + "W" + mixerWIndex;
                String convQrQTag = tileTypeStr + "." + tileIdxStr + "_" + ofssetStr;

                SliceSb ifmapSlice = new SliceSb(ifmapSliceTag, ifmapOffset, ifmapInc, ifmapLength, ifmap);
                PlaceHolderSb ifmapPhasePh = new PlaceHolderSb("ifmapPh", (SbData) ifmapSlice.getPortData(SliceSb.outPort), true);
                PlaceHolderSb coeffPhasePh = new PlaceHolderSb("coeffPhasePh", coeff, true);
                PlaceHolderSb deltaQInfoPhasePh = new PlaceHolderSb("deltaQInfoPhasePh", deltaQInfo, true);
                PlaceHolderSb biasPhasePh = new PlaceHolderSb("biasPhasePh", bias, true);

                // The phase node is a copy of the original node, so any parameter not overwritten
                // here keeps the original value.
                FlnSb curConvQrQ = new FlnSb(origNode);
                curConvQrQ.setTag(convQrQTag);
                curConvQrQ.setParamData(newConvParams.toParam());
                curConvQrQ.setInPort(ConvQrQL2P.ifmapName, (SbData) ifmapSlice.getPortData(SliceSb.outPort));
                curConvQrQ.setParamData(ConvQrQL2P.dilationHName, 1);
                // origDilatedW stays 1 unless the W dilation was kept inside the routine above.
                curConvQrQ.setParamData(ConvQrQL2P.dilationWName, origDilatedW);
                curConvQrQ.setInPort("lut", lut);
                curConvQrQ.setInPort(ConvQrQL2P.resName, res);

                // lut and res are connected straight to every phase and are never scheduled.
                sg.addEdge(lutPh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, "lut"));
                sg.addEdge(resPh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.resName));

                // set ofmap
                Tuple2<Integer, Integer> ofmapHW = newConvParams.getOfmapHW(kH, kW, ifmapLengthH, ifmapLengthW);

                SbData convOfmap = (SbData) curConvQrQ.getPortData(ConvQrQL2P.ofmapName);
                int convOutSimd = convOfmap.getDimSizes(0);

                SbData mixerInSbData = new SbData(Shape.of(convOutSimd, ofmapHW.first, ofmapHW.second, ochGrps),
                        Shape.of(convOutSimd, 1, 1, 1));

                // In the optimization case, the W output size is taken from the W size that the
                // copied node's ofmap port holds at this point, instead of from the phase formula.
                if (dilationOptimizationFlag) {
                    mixerInSbData = new SbData(Shape.of(convOutSimd, ofmapHW.first, convOfmap.getDimSizes(2), ochGrps),
                            Shape.of(convOutSimd, 1, 1, 1));
                }

                curConvQrQ.setOutPort(ConvQrQL2P.ofmapName, mixerInSbData);
                curConvQrQ.calcOutputShape();

                sg.addNode(ifmapSlice);
                sg.addNode(ifmapPhasePh);
                sg.addNode(coeffPhasePh);

                sg.addNode(deltaQInfoPhasePh);
                sg.addNode(biasPhasePh);

                sg.addNode(curConvQrQ);

                sg.addEdge(coeffPh, coeffPhasePh, new EdgeInfo(PlaceHolderSb.outPort, PlaceHolderSb.inPort));
                sg.addEdge(deltaQInfoPh, deltaQInfoPhasePh, new EdgeInfo(PlaceHolderSb.outPort, PlaceHolderSb.inPort));
                sg.addEdge(biasPh, biasPhasePh, new EdgeInfo(PlaceHolderSb.outPort, PlaceHolderSb.inPort));
                sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
                sg.addEdge(ifmapSlice, ifmapPhasePh, new EdgeInfo(SliceSb.outPort, PlaceHolderSb.inPort));
                // The first phase reads its inputs directly. Later phases receive ifmap, coeff,
                // deltaQInfo and bias through ScheduleSb nodes whose wait port is the previous
                // phase's ofmap, which chains the phases one after another.
                if (isFirstPhase) {
                    sg.addEdge(ifmapPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.ifmapName));
                    sg.addEdge(deltaQInfoPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, "deltaQInfo"));
                    sg.addEdge(coeffPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.coeffName));
                    sg.addEdge(biasPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.biasName));
                } else {
                    // add schedules
                    // ifmap
                    ScheduleSb scheduleIfmapSb = new ScheduleSb("scheduleIfmap_" + hPhase + "_" + wPhase,
                            (SbData) ifmapSlice.getPortData(SliceSb.outPort),
                            (SbData) prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(ifmapPhasePh, scheduleIfmapSb, new EdgeInfo(PlaceHolderSb.outPort, ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleIfmapSb, new EdgeInfo(ConvQrQL2P.ofmapName, ScheduleSb.waitPort));
                    sg.addEdge(scheduleIfmapSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort, ConvQrQL2P.ifmapName));
                    // coeff
                    ScheduleSb scheduleCoeffSb = new ScheduleSb("scheduleCoeff_" + hPhase + "_" + wPhase,
                            (SbData) coeffPhasePh.getPortData(PlaceHolderSb.outPort),
                            (SbData) prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(coeffPhasePh, scheduleCoeffSb, new EdgeInfo(PlaceHolderSb.outPort, ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleCoeffSb, new EdgeInfo(ConvQrQL2P.ofmapName, ScheduleSb.waitPort));
                    sg.addEdge(scheduleCoeffSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort, ConvQrQL2P.coeffName));
                    // delta
                    ScheduleSb scheduleDeltaQInfoSb = new ScheduleSb("deltaQInfoExp_" + hPhase + "_" + wPhase,
                            (SbData) deltaQInfoPhasePh.getPortData(PlaceHolderSb.outPort),
                            (SbData) prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(deltaQInfoPhasePh, scheduleDeltaQInfoSb, new EdgeInfo(PlaceHolderSb.outPort, ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleDeltaQInfoSb, new EdgeInfo(ConvQrQL2P.ofmapName, ScheduleSb.waitPort));
                    sg.addEdge(scheduleDeltaQInfoSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort, "deltaQInfo"));
                    // bias
                    ScheduleSb scheduleBiasSb = new ScheduleSb("scheduleBias_" + hPhase + "_" + wPhase,
                            (SbData) biasPhasePh.getPortData(PlaceHolderSb.outPort),
                            (SbData) prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(biasPhasePh, scheduleBiasSb, new EdgeInfo(PlaceHolderSb.outPort, ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleBiasSb, new EdgeInfo(ConvQrQL2P.ofmapName, ScheduleSb.waitPort));
                    sg.addEdge(scheduleBiasSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort, ConvQrQL2P.biasName));
                }

                // Mixer inputs are ordered with the H index running fastest. Example: with
                // nofRealConvH 2, the phase at mixer position H 1, W 1 uses input 1 + 1 * 2 = 3.
                int mixerInIdx = mixerHIndex + mixerWIndex * nofRealConvH;
                sg.addEdge(curConvQrQ, mixer, new EdgeInfo(ConvQrQL2P.ofmapName, mixer.getInPortNames().get(mixerInIdx)));

                mixer.setInPort(mixer.getInPortName(mixerInIdx), mixerInSbData);

                // prevPhase is only read in the non-first branch, so the empty initial node is
                // never wired into the graph.
                prevPhase = curConvQrQ;
                isFirstPhase = false;
            }
        }

        portMap.put(ConvQrQL2P.coeffName, new Tuple2<>(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.biasName, new Tuple2<>(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.ifmapName, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put("deltaQInfo", new Tuple2<>(deltaQInfoPh, PlaceHolderSb.inPort));
        // The original ofmap port is mapped to the mixer output, so the nodes that consumed the
        // original convolution now read the interleaved result.
        portMap.put(ConvQrQL2P.ofmapName, new Tuple2<>(mixer, MixerSb.outPort));

        new NodeReplacer();
        // The original node is swapped for the subgraph through portMap, and shape inference then
        // updates the shapes in the returned graph.
        NodeGraph newGraph = NodeReplacer.exec(inGraph, origNode, sg, portMap, true, true);

        NodeGraph infredGraph = InferenceSb.shapeInference(newGraph);
        return infredGraph;
    }


    /**
     * If the side is no longer than the dilation, each phase is treated as one point. Otherwise
     * the count is the number of indices phaseIdx, phaseIdx + dSide, and so on that stay below
     * ifmapSide.
     */
    private static int getIfmapPhase(int ifmapSide, int dSide, int phaseIdx) {
        if (ifmapSide <= dSide) {
            return 1;
        }
        return 1 + ((ifmapSide - 1 - phaseIdx) / dSide);
    }

    /**
     * Asks the advisor which routine runs a kH x kW kernel with stride 1, then asks whether the
     * routine's actual kernel qualifies for the dilation optimization. The second value is dW *
     * (actual kW - 1) when it qualifies and 0 otherwise. replaceOne uses only the first value.
     */
    public static Tuple2<Boolean, Integer> dilationOptimizationCase(int kH, int kW, int dW) {
        ConvRoutineParams convRoutineParams =
                Provider.converterProvider.getConvQReluQAdvisor().getUsedRoutine(kH, kW, 1, 1, 32, 32, false);
        Tuple2<Integer, Integer> actualKernelSize = new Tuple2<>(convRoutineParams.getkH(), convRoutineParams.getkW());
        boolean dilationOptimizationCase = Provider.converterProvider.getConvQReluQAdvisor().dilationOptimizationCase(actualKernelSize.first, actualKernelSize.second);
        int junkSize = dilationOptimizationCase ? dW * (actualKernelSize.second - 1) : 0;
        return new Tuple2<>(dilationOptimizationCase, junkSize);
    }

}
