/*
 * Converter stage that fuses each QuantSb with the ConvSb feeding it through a W slice and a
 * stride slice, producing one ConvPsumInFsumOutSb (or its depthwise form) followed by a rebuilt
 * stride slice. exec wraps replaceAll between writeInGraph and writeOutGraph. For each quant node,
 * replaceOne walks the chain back to the conv, builds the fused subgraph, computes a pipe-enable
 * flag from the slice, the SIMD sizes, ChipSettings.PIPE_EN and the nonlinearity, and splices the
 * subgraph in while keeping the conv's tag. Shape inference runs once after all fusions.
 */
package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.lynx.ConvDwPsumInFsumOutSb;
import converter.stages.sb.blocks.lynx.ConvPsumInFsumOutSb;
import converter.stages.sb.blocks.lynx.QuantSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.SubGraphReplacer;

public class QuantConvUniteConvert extends ConverterStage {

    /**
     * These three constants set the capacity limit in the pipe-enable check.
     */
    static final int mvpu4BitOutSimd = 16;
    static final int mvpu8BitOutSimd = 8;
    static final int numOfMvpus = 9;
    /**
     * Fixed at construction; GRCONVOPT selects the depthwise fused node.
     */
    private ConvTypeEnum convTypeEnum;

    public QuantConvUniteConvert(ConvTypeEnum convTypeEnum) {
        super("QuantConvUniteConvert");        // stage name
        this.convTypeEnum = convTypeEnum;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        TestOptions.getInstance().logger.info("Starting Conversion of QuantConvUniteConvert");
        writeInGraph(inGraph);
        NodeGraph outGraph = this.replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {

        NodeGraph outGraph = inGraph;
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, (new QuantSb("")).getNodeType());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            QuantSb quantNode = (QuantSb) outGraph.getNodeByTag(foundTags.get(idx));
            // idx suffixes the fused node's name, giving each replacement a distinct name.
            outGraph = replaceOne(outGraph, quantNode, idx);
        }

        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, QuantSb quantNode, int idx) {

        // expected chain: conv -> wSlice -> strideSlice -> quant
        SliceSb strideSlice = (SliceSb) inGraph.getSrcConnectedToInPort(quantNode, QuantSb.ifmapPort);
        SliceSb wSlice = (SliceSb) inGraph.getSrcConnectedToInPort(strideSlice, SliceSb.inPort);
        ConvSb conv = (ConvSb) inGraph.getSrcConnectedToInPort(wSlice, SliceSb.inPort);

        SbData deltaQInfo = (SbData) quantNode.getPortData(QuantSb.deltaQInfoPort);
        int convOutputExp = quantNode.getConvOutputExp();

        ConvPsumInFsumOutSb convPsumInFsumOutSb;
        if (convTypeEnum == ConvTypeEnum.GRCONVOPT) {
            convPsumInFsumOutSb = new ConvDwPsumInFsumOutSb("convPsumInFsumOutSb" + idx, conv, deltaQInfo,
                    convOutputExp, conv.getDilationW());
        } else {
            convPsumInFsumOutSb = new ConvPsumInFsumOutSb("convPsumInFsumOutSb" + idx, conv, deltaQInfo,
                    convOutputExp, conv.getDilationW());
        }

        NodeGraph sg = new NodeGraph();
        sg.addNode(convPsumInFsumOutSb);
        SbData convPsumInFsumOutSbData = (SbData) convPsumInFsumOutSb.getPortData(ConvPsumInFsumOutSb.ofmapPort);
        Shape prevLengthShape = strideSlice.getLengthShape();
        // Keeps the old stride slice's H and W lengths (dims 1 and 2) but takes dims 0 and 3 from
        // the fused node's ofmap, so the rebuilt slice matches its new input.
        Shape currLengthShape = Shape.of(new int[]{convPsumInFsumOutSbData.getDimSizes(0),
                prevLengthShape.getDimSizes(1), prevLengthShape.getDimSizes(2),
                convPsumInFsumOutSbData.getDimSizes(3)});

        // Reuses the old stride slice's tag, offsets and increments; only the length shape and the
        // input data change.
        SliceSb newStrideSlice = new SliceSb(strideSlice.getTag(),
                strideSlice.getOffsetShape(), strideSlice.getIncShape(),
                currLengthShape, convPsumInFsumOutSbData);

        // True when isDummySlice reports the slice as dummy; this is the first of the four
        // pipe-enable conditions.
        boolean strideDis = newStrideSlice.isDummySlice();

        SbData coeff = (SbData) conv.getPortData(ConvSb.coeffPort);
        SbData ifmap = (SbData) conv.getPortData(ConvSb.ifmapPort);

        int coeffSimd = coeff.getDimSizes(0);
        int kh = coeff.getDimSizes(1);
        int kw = coeff.getDimSizes(2);
        int cout = coeff.getDimSizes(4);
        int cin = ifmap.getDimSizes(3);
        int ifmapSimd = ifmap.getDimSizes(0);

        boolean pipeEnSupportedByHw = false;
        // Example: kh=kw=3, cin=1, ifmapSimd=64, cout=4 gives 2304, within 9*64*16=9216 for 64/64;
        // for 32/32 the limit is 9*32*8=2304.
        int numOfHwOperations = kh * kw * cin * ifmapSimd * cout;
        if(coeffSimd == 64 && ifmapSimd == 64) {
            pipeEnSupportedByHw = numOfHwOperations <= (numOfMvpus * ifmapSimd * mvpu4BitOutSimd);
        } else if(coeffSimd == 32 && ifmapSimd == 32) {
            pipeEnSupportedByHw = numOfHwOperations <= (numOfMvpus * ifmapSimd * mvpu8BitOutSimd);
        } else {
            assert (false) : "pipe enable calculation is not supported if coeffSimd == 64 && ifmapSimd == 64 or coeffSimd == 32 && ifmapSimd == 32";
        }

        String nonLinear = quantNode.getNonLinearParam();
        // Pipelining is set only if the stride slice is dummy, the work fits, the chip enables
        // pipes and the nonlinearity is exactly "Relu".
        convPsumInFsumOutSb.setPipeSupportedParam(strideDis && pipeEnSupportedByHw &&
                ChipSettings.PIPE_EN && nonLinear.equals("Relu"));
        sg.addNode(newStrideSlice);
        sg.addEdge(convPsumInFsumOutSb, newStrideSlice, new EdgeInfo(ConvPsumInFsumOutSb.ofmapPort, SliceSb.inPort));

        // Keys are the existing input edges in inGraph and values are the fused node's ports;
        // ifmap, coeff and bias come from conv, and deltaQInfo comes from the quant node.
        Map<EdgeInfo, Tuple2<Node, String>> inPortMap = new LinkedHashMap<>();
        inPortMap.put(inGraph.getInEdgeByPortName(conv, ConvSb.ifmapPort),
                new Tuple2<Node, String>(convPsumInFsumOutSb, ConvPsumInFsumOutSb.ifmapPort));
        inPortMap.put(inGraph.getInEdgeByPortName(conv, ConvSb.coeffPort),
                new Tuple2<Node, String>(convPsumInFsumOutSb, ConvPsumInFsumOutSb.coeffPort));
        EdgeInfo psumEdgeInfo = inGraph.getInEdgeByPortName(conv, ConvSb.psumPort);
        // A psum input is mapped only when the conv actually has an edge on its psum port.
        if (psumEdgeInfo != null) {
            inPortMap.put(inGraph.getInEdgeByPortName(conv, ConvSb.psumPort),
                    new Tuple2<Node, String>(convPsumInFsumOutSb, ConvPsumInFsumOutSb.psumPort));
        }
        inPortMap.put(inGraph.getInEdgeByPortName(conv, ConvSb.biasPort),
                new Tuple2<Node, String>(convPsumInFsumOutSb, ConvPsumInFsumOutSb.biasPort));
        inPortMap.put(inGraph.getInEdgeByPortName(quantNode, QuantSb.deltaQInfoPort),
                new Tuple2<Node, String>(convPsumInFsumOutSb, ConvPsumInFsumOutSb.deltaQInfoPort));
        // The edge that left the quant node's ofmap is now driven by the rebuilt stride slice.
        Map<EdgeInfo, Tuple2<Node, String>> outPortMap = new LinkedHashMap<>();
        outPortMap.put(inGraph.getOutEdgeByPortName(quantNode, QuantSb.ofmapPort),
                new Tuple2<Node, String>(newStrideSlice, SliceSb.outPort));

        List<EdgeInfo> inEdges = inGraph.getInEdges(conv);
        EdgeInfo quantSbCoeffExpEdge = inGraph.getInEdgeByPortName(quantNode, QuantSb.deltaQInfoPort);
        inEdges.add(quantSbCoeffExpEdge);

        SubGraphReplacer replacer = new SubGraphReplacer();
        // The fused subgraph takes over the conv's tag.
        String tagToKeep = conv.getTag();
        replacer.changeInGraph(inGraph, sg, inPortMap, outPortMap, tagToKeep);

        return inGraph;
    }
}
