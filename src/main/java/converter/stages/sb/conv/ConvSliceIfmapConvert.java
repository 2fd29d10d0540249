/*
 * A converter stage that trims the ifmap of each FlnSb conv block down to the rows and columns the
 * conv actually reads. exec wraps replaceAll between the base stage's writeInGraph and
 * writeOutGraph; replaceAll hands each FlnSb node to replaceOne. replaceOne derives kernel, stride
 * and output size through the three get helpers, each adjusted by convType, and compares the
 * padded ifmap with the minimum kH + (oH-1)*strideH by kW + (oW-1)*strideW. Extra rows and columns
 * are first removed from the low and right padding. Any remainder is cut from the ifmap by a
 * SliceSb inserted before a copy of the block with reduced padding.
 */
package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * The conv block with kernel {kH,kW}, stride {sH,sW} and ifmap {H,W}
 * is not consuming the full ifmap, rather the ifmap {kH + sH*(oH-1), kW + sW*(oW-1)} when oH and oW are the number of
 * output hSph and wSph respectively. Therefore if ifmap is bigger it should be sliced, if ifmap is smaller, it is
 * impossible because in this case the original conv floor( (H-k+pHTop + pHLow) / s) + 1 < oH
 *
 * Therefore in this stage we slice the ifmap.
 */

public class ConvSliceIfmapConvert extends ConverterStage {

    /**
     * Selects how kernel, stride and ifmap sizes are read; CONVTRANSPOSE skips the stage entirely.
     */
    protected ConvTypeEnum convType       = ConvTypeEnum.CONV2D;
    protected boolean      residualFlag   = false;

    /**
     * Creates the SliceIfmapConvert stage
     */
    public ConvSliceIfmapConvert() {
        super("ConvSliceIfmapConvert");
    }

    /**
     * Creates the SliceIfmapConvert stage
     */
    public ConvSliceIfmapConvert(ConvTypeEnum convType) {
        super("ConvSliceIfmapConvert");
        this.convType = convType;
        residualFlag = false;
    }

    /**
     * Creates the SliceIfmapConvert stage
     */
    public ConvSliceIfmapConvert(boolean residualFlag, ConvTypeEnum convType) {
        super("ConvSliceIfmapConvert");
        this.convType = convType;
        this.residualFlag = residualFlag;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of ConvSliceIfmapConvert");

        // Rewrites run on a new graph built from inGraph, and CONVTRANSPOSE returns that graph
        // with no block touched.
        NodeGraph outGraph = new NodeGraph(inGraph);
        if (convType.equals(ConvTypeEnum.CONVTRANSPOSE)) {
            return outGraph;
        }
        // Tags are collected before the loop, and each replacement returns the graph used for the
        // next lookup.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            //loop over all convQrQ blocks
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));

            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * In smallChannelsOptMode the output width is not a tensor dimension: oH comes from ofmap dim
     * 2 and oW from the simdOutLogicSize param; otherwise dims 1 and 2 are H and W.
     */
    protected Tuple2<Integer, Integer> getOfmapHAndW(FlnSb origNode) {
        int oH, oW;
        SbData ofmap = (SbData) origNode.getPortData(ConvQrQL2P.ofmapName);
        if (origNode.getParams().containsKey("smallChannelsOptMode")
            && origNode.getParamData("smallChannelsOptMode").getBoolean()) {
            oH = ofmap.getDimSizes(2);
            oW = origNode.getParamData("simdOutLogicSize").getInt();
        }
        else {
            oH = ofmap.getDimSizes(1);
            oW = ofmap.getDimSizes(2);
        }
        return new Tuple2<>(oH, oW);
    }

    /**
     * For FIRSTCONV the coefficient kernel is doubled on each axis, e.g. a 4x4 coeff counts as
     * 8x8; for GRCONVOPT the kernelH and kernelW params override the coeff dims.
     */
    protected Tuple2<Integer, Integer> getOrigKHAndKW(FlnSb origNode) {
        int kH, kW;
        SbData coeff = (SbData) origNode.getPortData(ConvQrQL2P.coeffName);
        kH = coeff.getDimSizes(1);
        kW = coeff.getDimSizes(2);
        if (convType == ConvTypeEnum.FIRSTCONV) {
            kH = 2 * kH;
            kW = 2 * kW;
        }

        if (convType == ConvTypeEnum.GRCONVOPT) {
            kH = origNode.getParamData("kernelH").getInt();
            kW = origNode.getParamData("kernelW").getInt();
        }
        return new Tuple2<>(kH, kW);
    }

    protected Tuple2<Integer, Integer> getOrigSHAndSW(FlnSb origNode) {
        int strideH, strideW;

        strideH = origNode.getParamData("strideH").getInt();
        strideW = origNode.getParamData("strideW").getInt();

        // FIRSTCONV uses stride 2 on both axes whatever the stored params say.
        if (convType == ConvTypeEnum.FIRSTCONV) {
            strideH = 2;
            strideW = 2;
        }
        return new Tuple2<>(strideH, strideW);
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {

        boolean convTransposeFlag = false;
        SbData ifmap = (SbData) origNode.getPortData(ConvQrQL2P.ifmapName);
        int dilatedH = origNode.getParamData(ConvQrQL2P.dilationHName).getInt();
        int dilatedW = origNode.getParamData(ConvQrQL2P.dilationWName).getInt();
        // Any dilation other than 1x1 leaves the block unchanged.
        if (dilatedH * dilatedW != 1) {
            return inGraph;
        }

        int ifmapH = ifmap.getDimSizes(1);
        int ifmapW = ifmap.getDimSizes(2);

        // For FIRSTCONV the usable ifmap size is read from hZpNoGarbage and wZpNoGarbage instead
        // of the tensor dims.
        if (convType == ConvTypeEnum.FIRSTCONV) {
            ifmapH = origNode.getParamData("hZpNoGarbage").getInt();
            ifmapW = origNode.getParamData("wZpNoGarbage").getInt();

        }

        Tuple2<Integer, Integer> KHandKW = getOrigKHAndKW(origNode);
        int kH = KHandKW.first;
        int kW = KHandKW.second;

        Tuple2<Integer, Integer> SHandSW = getOrigSHAndSW(origNode);
        int strideH = SHandSW.first;
        int strideW = SHandSW.second;

        Tuple2<Integer, Integer> oHoW = getOfmapHAndW(origNode);
        int oH = oHoW.first;
        int oW = oHoW.second;
        int pHTop = origNode.getParamData("zpHTop").getInt();
        int pHLow = origNode.getParamData("zpHLow").getInt();
        int pWLeft = origNode.getParamData("zpWLeft").getInt();
        int pWRight = origNode.getParamData("zpWRight").getInt();

        // Minimum input the conv reads: the last output starts at (oH-1)*strideH and spans kH;
        // e.g. kH = 3, strideH = 2, oH = 4 gives 9.
        int minIfmapH = kH + (oH - 1) * strideH;
        int minIfmapW = kW + (oW - 1) * strideW;

        // spare is the padded input beyond that minimum; with ifmapH = 10, pHTop = 1 and pHLow = 1
        // it is 12 - 9 = 3.
        int spareH = ifmapH + pHTop + pHLow - minIfmapH;
        int spareW = ifmapW + pWLeft + pWRight - minIfmapW;

        if (spareH == 0 && spareW == 0) {
            //The minimal and the full ifmap sizes are equal, no need to slice
            return inGraph;
        }

        if (convTransposeFlag) {
            return inGraph;
        }

        // Excess is taken from the low and right padding first, and only what padding cannot
        // absorb is cut from the ifmap: in the example pHLowNew = max(0, 1 - 3) = 0 and
        // sliceHLowCut = 3 - 1 = 2. Top and left padding stay as they are, so trimming happens
        // only at the far end.
        int pHLowNew = Math.max(0, pHLow - spareH);
        int sliceHLowCut = Math.max(0, spareH - pHLow);
        int pWRightNew = Math.max(0, pWRight - spareW);
        int sliceWRightCut = Math.max(0, spareW - pWRight);

        // When padding absorbs all the excess (e.g. spareH = 1, pHLow = 1) the block is edited in
        // place and no subgraph is built.
        if (sliceHLowCut == 0 && sliceWRightCut == 0) {
            //in this case slice can not be generated. Instead we just update the padding params
            origNode.setParamData("zpHLow", pHLowNew);
            origNode.setParamData("zpWRight", pWRightNew);
            return inGraph;
        }

        NodeGraph sg = new NodeGraph();

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);

        List<Integer> offsetSlice = Calc.getConstList(4, 0);
        List<Integer> incSlice = Calc.getConstList(4, 1);
        // The slice keeps full batch and channels and drops sliceHLowCut rows and sliceWRightCut
        // columns from the end; the example gives height 10 - 2 = 8, and 8 + 1 + 0 = 9 matches the
        // minimum.
        List<Integer> lengthSlice = Calc.vecSubtract(ifmap.getMant().getDimSizes(), Arrays.asList(0, sliceHLowCut, sliceWRightCut, 0));
        SliceSb sliceHW = new SliceSb("sliceHW", new Shape(offsetSlice), new Shape(incSlice), new Shape(lengthSlice), ifmap);

        // FIRSTCONV blocks take the cut by lowering hZpNoGarbage and wZpNoGarbage on the original
        // node, and no subgraph is spliced in.
        if (convType == ConvTypeEnum.FIRSTCONV) {
            origNode.setParamData("wZpNoGarbage", origNode.getParamData("wZpNoGarbage").getInt() - sliceWRightCut);
            origNode.setParamData("hZpNoGarbage", origNode.getParamData("hZpNoGarbage").getInt() - sliceHLowCut);
            return inGraph;
        }

        // The replacement is a copy of the block with the reduced padding, whose ifmap data is the
        // slice output.
        FlnSb curConvQrQ = new FlnSb(origNode);
        curConvQrQ.setParamData("zpHLow", pHLowNew);
        curConvQrQ.setParamData("zpWRight", pWRightNew);
        curConvQrQ.setTag("convQrQ");
        curConvQrQ.setInPortData(ConvQrQL2P.ifmapName, (SbData) sliceHW.getPortData(SliceSb.outPort));

        // A placeholder stands in for the original ifmap source so that external edges enter the
        // subgraph ahead of the slice.
        sg.addNode(ifmapPh);
        sg.addNode(sliceHW);
        sg.addNode(curConvQrQ);
        sg.addEdge(ifmapPh, sliceHW, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
        sg.addEdge(sliceHW, curConvQrQ, new EdgeInfo(SliceSb.outPort, ConvQrQL2P.ifmapName));

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Coeff, bias, exponent, lut, residual and ofmap ports map to the new conv block; only
        // ifmap maps to the placeholder's input.
        portMap.put(ConvQrQL2P.coeffName, new Tuple2<>(curConvQrQ, ConvQrQL2P.coeffName));
        portMap.put(ConvQrQL2P.biasName, new Tuple2<>(curConvQrQ, ConvQrQL2P.biasName));
        portMap.put(ConvQrQL2P.ifmapName, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));

        portMap.put("deltaQInfo", new Tuple2<>(curConvQrQ, "deltaQInfo"));
        portMap.put("ofmapExp", new Tuple2<>(curConvQrQ, "ofmapExp"));
        portMap.put(ConvQrQL2P.ofmapName, new Tuple2<>(curConvQrQ, ConvQrQL2P.ofmapName));
        portMap.put("lut", new Tuple2<>(curConvQrQ, "lut"));
        portMap.put(ConvQrQL2P.resName, new Tuple2<>(curConvQrQ, ConvQrQL2P.resName));

        NodeReplacer nr = new NodeReplacer();
        // The graph returned here, with the subgraph substituted, becomes the graph for the next
        // block in replaceAll.
        NodeGraph newGraph = NodeReplacer.exec(inGraph, origNode, sg, portMap, false, true);

        return newGraph;
    }


    /**
     * A new value applies to the next replaceAll run.
     */
    public void setConvType(ConvTypeEnum convType) {
        this.convType = convType;
    }
}
