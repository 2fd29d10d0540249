/*
 * Replaces each FlnSb node with a chain of two MaskSubTensorSb blocks, then runs
 * MaskSubTensorConvert over the whole graph. replaceAll collects the FlnSb tags once, looks each
 * node up in the current graph and passes the graph returned by replaceOne into the next
 * iteration. replaceOne builds the chain from the node's parameters and ifmap data, maps the old
 * node's ports onto the chain's ends and runs shape inference on the result.
 */
package converter.stages.fln.placeholderfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.PlaceHolderL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class PlaceholderConvertion extends ConverterStage {

    public PlaceholderConvertion() {
        super("PlaceholderConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = PlaceholderConvertion.replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Placeholder Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = PlaceholderConvertion.replaceOne(outGraph, curNode);
            // The conversion runs over the whole graph after every single replacement, not once at
            // the end.
            MaskSubTensorConvert maskSubTensorConvert = new MaskSubTensorConvert();
            outGraph = maskSubTensorConvert.exec(outGraph);
        }
        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {

        int nofElementsInLastSimd = origNode.getParamData("nofElementsInSimd").getInt();

        // The stored axis is shifted by one before use, as postPadDim is below.
        int simdAxis = 1 + origNode.getParamData("simdAxis").getInt();

        SbData ifmap = (SbData) origNode.getPortData(PlaceHolderL2P.ifmapName);

        NodeGraph sg = new NodeGraph();


        // The SIMD width is taken from dimension 0 of the ifmap.
        int simdSize = ifmap.getDimSizes(0);
        //first mask
        int postPadDim = 1 + origNode.getParamData("postPadDim").getInt();
        int postPadSize = 0;
        // Post-padding is read only for a 4-dimensional ifmap with a SIMD width of 8; every other
        // case keeps 0.
        if ((ifmap.mant.getNumOfDim() == 4) && (simdSize == 8)) {
            postPadSize = origNode.getParamData("postPadSize").getInt();
        }
        int maskHval = 0;
        MaskSubTensorSb maskVec = new MaskSubTensorSb("maskVec", ifmap, maskHval, postPadSize, postPadDim, false);

        // The first argument is the count of unused lanes in the last SIMD word: with width 8 and
        // 5 elements it is 3, while a multiple of 8 gives 8.
        int maskSimdVal = SimdAddZpConvert.calcMask(simdSize - (nofElementsInLastSimd % simdSize), simdSize);
        // A mask value of -1 gives a sub-tensor width of 0, any other value gives 1, and
        // standAloneMode forces 1 either way.
        int subTensorSizeW = maskSimdVal == -1 ? 0 : 1;
        if (origNode.getParamData("standAloneMode").getBoolean()) {
            subTensorSizeW = 1;
        }

        // maskSimd takes maskVec's output data as its input, so the two masks are applied in
        // sequence.
        MaskSubTensorSb maskSimd = new MaskSubTensorSb("maskSimd", (SbData) maskVec.getPortData(MaskSubTensorSb.outPort), maskSimdVal, subTensorSizeW, simdAxis, false);

        sg.addNode(maskVec);
        sg.addNode(maskSimd);
        sg.addEdge(maskVec, maskSimd, new EdgeInfo(MaskSubTensorSb.outPort, MaskSubTensorSb.inPort));

        // The old node's ifmap port is rerouted to maskVec's input and its ofmap port to
        // maskSimd's output.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(PlaceHolderL2P.ifmapName, new Tuple2(maskVec, MaskSubTensorSb.inPort));
        portMap.put(PlaceHolderL2P.ofmapName, new Tuple2(maskSimd, MaskSubTensorSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

        // Shape inference runs over the rebuilt graph so that the inserted nodes get shapes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return (inferedGraph);
    }

}
