/*
 * Replaces each FlnSb node in a graph with a small subgraph built around a BatchNormOptSb, copying
 * over the node's data ports and its reluTh, inputExp and outputExp parameters. When the logical
 * size along the SIMD dimension leaves a padded tail in the last SIMD chunk, a
 * MaskSubTensorForBigConvertorSb is chained after the BatchNormOptSb and becomes the subgraph's
 * output. replaceAll collects the FlnSb tags and passes the graph through replaceOne once per tag.
 * Each replacement ends with shape inference, so the next replacement works on a graph with
 * inferred shapes.
 */
package fenmeRa.converters.flns.batchnorm.l2;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BatchNormOptSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.BatchNormOptL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BatchNormDummyConvertion extends ConverterStage{

    /**
     * The maskVal value that means no mask block is added.
     */
    private static final int NoMask = -1;

    public BatchNormDummyConvertion(){
        super("BatchNormDummyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Convertion of BatchNormL2P Fln");

        // Tags are collected once, before the loop, so the nodes added by each replacement do not
        // change the list being iterated.
        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());

        for (String tag : foundTags){
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            // replaceOne returns a new graph, so outGraph is reassigned and the next tag is looked
            // up in the updated graph.
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){

        // Only input and output use BatchNormOptL2P constants; the other port and parameter names
        // are literals that must match the names on the FLN node.
        SbData input = (SbData) origNode.getPortData(BatchNormOptL2P.inputName);
        SbData gamma = (SbData) origNode.getPortData("gamma");
        SbData beta = (SbData) origNode.getPortData("beta");
        SbData mulShift = (SbData) origNode.getPortData("mulShift");
        SbData betaShift = (SbData) origNode.getPortData("betaShift");
        SbData ststMlShift = (SbData) origNode.getPortData("ststMlShift");
        SbData out = (SbData) origNode.getPortData(BatchNormOptL2P.outputName);
        int reluTh = origNode.getParamData("reluTh").getInt();
        int inputExp = origNode.getParamData("inputExp").getInt();
        int outputExp = origNode.getParamData("outputExp").getInt();

        NodeGraph sg = new NodeGraph();
        BatchNormOptSb batchNormOptSb = new BatchNormOptSb("batchNormOptSb", input, gamma, beta, mulShift, betaShift, ststMlShift, out, reluTh, inputExp, outputExp);
        sg.addNode(batchNormOptSb);

        // The SIMD size is the size of dim 0 of the input's mantissa.
        int simdSize = input.getMant().getDimSizes(0);
        int origDimSizeInSimd = origNode.getParamData("simdInLogicSize").getInt();
        // The stored simdInIdx is shifted up by one before it is given to the mask block.
        int simdIdx = origNode.getParamData("simdInIdx").getInt() + 1;
        // The first argument is the number of padded lanes in the last chunk. Example: with
        // simdSize 16 and a logical size of 40, 40 % 16 = 8, so 16 - 8 = 8 lanes are padding.
        int maskVal = SimdAddZpConvert.calcMask(simdSize - origDimSizeInSimd % simdSize, simdSize);

        String outDataPort = "output";
        ShapeBox outShapeBox = batchNormOptSb;

        // mask the padded tail of the last SIMD chunk
        if (maskVal != NoMask){
            MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb("MaskSubTensor", (SbData) batchNormOptSb.getPortData("output"), (SbData) batchNormOptSb.getPortData("output"), maskVal, 1, simdIdx);
            sg.addNode(maskSubTensorSb);
            sg.addEdge(batchNormOptSb, maskSubTensorSb, new EdgeInfo("output", maskSubTensorSb.getInPortName()));
            // The BatchNormOptSb output port is rebound to the mask's input data, so both blocks
            // refer to the same data object.
            batchNormOptSb.setOutPort("output", maskSubTensorSb.getInPortData(0));

            // From here on, the subgraph's external output is the mask block's output port instead
            // of batchNormOptSb's.
            outDataPort = maskSubTensorSb.getOutPortName();
            outShapeBox = maskSubTensorSb;

        }
        // Maps each original FLN port name to the subgraph node and port that replaces it. The
        // output entry points at outShapeBox, which is the mask block when one was added.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        portMap.put(BatchNormOptL2P.outputName, new Tuple2<Node, String>(outShapeBox, outDataPort));
        portMap.put(BatchNormOptL2P.inputName, new Tuple2<Node, String>(batchNormOptSb, "input"));
        portMap.put("gamma", new Tuple2<Node, String>(batchNormOptSb, "gamma"));
        portMap.put("beta", new Tuple2<Node, String>(batchNormOptSb, "beta"));
        portMap.put("mulShift", new Tuple2<Node, String>(batchNormOptSb, "mulShift"));
        portMap.put("betaShift", new Tuple2<Node, String>(batchNormOptSb, "betaShift"));
        portMap.put("ststMlShift", new Tuple2<Node, String>(batchNormOptSb, "ststMlShift"));

        NodeReplacer replaceNode = new NodeReplacer();
        // NodeReplacer swaps origNode for sg and reconnects the outside edges through portMap.
        // Shape inference then recomputes the shapes on the resulting graph.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
