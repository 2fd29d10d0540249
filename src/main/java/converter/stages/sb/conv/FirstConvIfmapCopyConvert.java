/*
 * Rewrites each ConvTileSb into an equivalent subgraph: the tile's ifmap goes through an RGB
 * polyphase block, then a slice that cuts out the tile's H/W window, then a ConvSb that also
 * receives the tile's coefficients and bias. replaceAll collects the tile tags once, splices one
 * subgraph per tile into a NodeGraph built from the input, and runs shape inference a single time
 * at the end. replaceOne modifies the graph it is given and returns that same instance.
 */
package converter.stages.sb.conv;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.CpRgbPolyphaseSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class FirstConvIfmapCopyConvert {

    public static NodeGraph replaceAll(NodeGraph inGraph) {

        TestOptions.getInstance().logger.info("Starting Conversion of First Conv ifmap copy");

        NodeGraph outGraph = new NodeGraph(inGraph);
        // The tag list is fixed before any replacement, so nodes added by the rewrite are not
        // visited; the empty-tag ConvTileSb only supplies the type string to search for.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, (new ConvTileSb("")).getNodeType());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            ConvTileSb curNode = (ConvTileSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = FirstConvIfmapCopyConvert.replaceOne(outGraph, curNode);
        }

        // Runs once after every tile has been rewritten, so shapes across the spliced subgraphs
        // are recomputed together rather than per replacement.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    // ifmap -> rgbPolyPhase -> ifmapSlice -> conv (with coeff and bias from the original conv tile)
    public static NodeGraph replaceOne(NodeGraph inGraph, ConvTileSb origConv) {

        //get ConvTileParams
        SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);
        SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
        SbData bias = (SbData) origConv.getPortData(ConvTileSb.biasPort);

        // The polyphase strides configure CpRgbPolyphaseSb, while the plain strides sH/sW and the
        // W dilation configure the new ConvSb.
        int stridePPH = origConv.getConvParams().getStridePPH();
        int stridePPW = origConv.getConvParams().getStridePPW();
        int sH = origConv.getConvParams().getStrideH();
        int sW = origConv.getConvParams().getStrideW();
        int dW = origConv.getConvParams().getDilationW();

        // Tile offset, increment and length become the slice bounds on dims 1 (H) and 2 (W); dims
        // 0 and 3 start at 0 with step 1.
        int hOffset = origConv.getTileParams().gethOffset();
        int hInc = origConv.getTileParams().gethInc();
        int hLength = origConv.getTileParams().gethLength();
        int wOffset = origConv.getTileParams().getwOffset();
        int wInc = origConv.getTileParams().getwInc();
        int wLength = origConv.getTileParams().getwLength();

        //create replacement sub graph
        NodeGraph sg = new NodeGraph();
        // Placeholders carry the original port data so that the downstream nodes can be built with
        // known shapes before splicing; their inPort is where portMap reattaches the tile's
        // original input edges.
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        CpRgbPolyphaseSb cpRgbPP = new CpRgbPolyphaseSb("RgbPolyPhase", stridePPH, stridePPW,
                (SbData) ifmapPh.getPortData(PlaceHolderSb.outPort));
        sg.addNode(cpRgbPP);
        sg.addEdge(ifmapPh, cpRgbPP, new EdgeInfo(PlaceHolderSb.outPort, CpRgbPolyphaseSb.ifmapPort));
        List<Integer> ifmapSliceOffset = Arrays.asList(0, hOffset, wOffset, 0);
        List<Integer> ifmapSliceInc = Arrays.asList(1, hInc, wInc, 1);
        // Read from the polyphase output, so cpRgbPP must be built before the slice; the slice
        // then keeps every channel that the polyphase block produces.
        int numOfIch = ((SbData) cpRgbPP.getPortData(CpRgbPolyphaseSb.ofmapPort)).getDimSizes(3);
        // Example: hOffset 2, hInc 1, hLength 16 keeps rows 2..17 of dim 1; with the same W
        // values, the slice shape is (32, 16, 16, numOfIch).
        List<Integer> ifmapSliceLength = Arrays.asList(32, hLength, wLength, numOfIch);
        Shape offsetShape = new Shape(ifmapSliceOffset);
        Shape incShape = new Shape(ifmapSliceInc);
        Shape lengthShape = new Shape(ifmapSliceLength);
        SliceSb ifmapSlice = new SliceSb("SliceGarbageW", offsetShape, incShape, lengthShape,
                (SbData) cpRgbPP.getPortData(CpRgbPolyphaseSb.ofmapPort));
        sg.addNode(ifmapSlice);
        sg.addEdge(cpRgbPP, ifmapSlice, new EdgeInfo(CpRgbPolyphaseSb.ofmapPort, SliceSb.inPort));
        ConvSb curConv = new ConvSb("convIchGrp", sH, sW, 0, dW,
                origConv.getConvRoutineParams());


        // copy the relevant param data from the original conv
        boolean isDecompCoeff = origConv.getParams().containsKey("coeffDecompLut");
        // coeffDecompLut is copied only when the tile has it, whereas the three params below are
        // copied unconditionally.
        if (isDecompCoeff) {
            curConv.setParamData("coeffDecompLut", origConv.getParamData("coeffDecompLut"));
        }
        curConv.setParamData("backOffOptim", origConv.getParamData("backOffOptim"));
        curConv.setParamData("kernelH", origConv.getParamData("kernelH"));
        curConv.setParamData("kernelW", origConv.getParamData("kernelW"));

        sg.addNode(curConv);
        sg.addEdge(coeffPh, curConv, new EdgeInfo(SliceSb.outPort, ConvSb.coeffPort));
        sg.addEdge(ifmapSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvSb.ifmapPort));

        // Bias wiring is delegated to the advisor, which receives biasPh and the subgraph so that
        // it can add its nodes and edges there.
        Provider.converterProvider.getConvQReluQAdvisor().addBiasToConv(0, 1, curConv, biasPh, sg);

        // Keys are the tile's port names and values are subgraph (node, port) pairs; inputs land
        // on placeholder inPorts, and the tile's ofmap is taken from curConv's ofmap.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(ConvTileSb.coeffPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.biasPort, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.ofmapPort, new Tuple2<Node, String>(curConv, ConvSb.ofmapPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // Replaces origConv inside inGraph itself, which is why inGraph is returned.
        replaceNode.changeInGraph(inGraph, origConv, sg, portMap, true, true);

        return inGraph;
    }
}
