/*
 * Replaces each FlnSb node with a BinaryFusedSb that takes the node's input0, gamma and beta ports
 * and copies its params. It also records the dims that can be united or sliced and the shape
 * before slicing, for the later stages. When paddingInLastSimd is positive, an added
 * MaskSubTensorForBigConvertorSb produces the original output; otherwise the fused node produces
 * it directly. replaceAll passes the graph through replaceOne for each tag, and every replacement
 * ends with shape inference.
 */
package fenmeRa.converters.flns.binaryFused.l2;

import fenmeRa.converters.flns.binaryOp.l2.BinaryOpConvertion;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.BatchNormL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BinaryFusedDummyConvertion extends ConverterStage {

    public BinaryFusedDummyConvertion() {
        super("BinaryFusedDummyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of BatchNormL2P Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for(String tag : foundTags) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        // Ports are read by the BatchNormL2P names plus gamma and beta. The same names key the
        // port map below, so the two must stay in step.
        SbData in0 = (SbData) origNode.getPortData(BatchNormL2P.input0Name);
        SbData in1 = (SbData) origNode.getPortData("gamma");
        SbData in2 = (SbData) origNode.getPortData("beta");
        SbData out = (SbData) origNode.getPortData(BatchNormL2P.outputName);

        NodeGraph sg = new NodeGraph();


        BinaryFusedSb binaryFused = new BinaryFusedSb("BinaryFusedSb", in0, in1, in2);
        binaryFused.setParamData(origNode.getParams());
        // Unitable and sliceable dims are worked out from the mantissa shapes of input0 and gamma;
        // beta's shape is not passed in.
        binaryFused.setListOfUnitableDims(BinaryOpConvertion.createUnitedDimsLists(in0.getMant(), in1.getMant()));
        binaryFused.setListOfSliceableDims(BinaryOpConvertion.getListOfSliceableDims(in0.getMant(), in1.getMant()));
        // Both before-slice shapes are the output's dims, recorded here before later stages
        // reshape or slice the node.
        binaryFused.setInputShapeBeforeSlices(out.getMant().getDimSizes());
        binaryFused.setOutputShapeBeforeSlices(out.getMant().getDimSizes());
        sg.addNode(binaryFused);
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        int paddingInLastSimd = origNode.getParamData("paddingInLastSimd").getInt();
        if(paddingInLastSimd > 0) {
            int simdIndex = origNode.getParamData("simdIndex").getInt();
            // The mask comes from the padding count and the size of the output's dim 0.
            int maskVal = SimdAddZpConvert.calcMask(paddingInLastSimd, out.getMant().getDimSizes(0));

            MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb("MaskSubTensor",
                    binaryFused.getOutPortData(), out, maskVal, 1, simdIndex+1);
            sg.addNode(maskSubTensorSb);
            sg.addEdge(binaryFused, maskSubTensorSb, new EdgeInfo(binaryFused.getOutPortName(), maskSubTensorSb.getInPortName()));
            portMap.put(BatchNormL2P.outputName, new Tuple2<Node, String>(maskSubTensorSb, maskSubTensorSb.getOutPortName()));
        } else {
            portMap.put(BatchNormL2P.outputName, new Tuple2<Node, String>(binaryFused, binaryFused.getOutPortName()));
            // With no mask node, the fused node's out port is set to the original output data.
            // This is the same object that the mask node writes in the other branch.
            binaryFused.setOutPort(binaryFused.getOutPortName(), out);
        }

        // The three inputs always map to the fused node, whichever branch produced the output.
        portMap.put(BatchNormL2P.input0Name, new Tuple2<Node, String>(binaryFused, binaryFused.getInPortName(0)));
        portMap.put("gamma", new Tuple2<Node, String>(binaryFused, binaryFused.getInPortName(1)));
        portMap.put("beta", new Tuple2<Node, String>(binaryFused, binaryFused.getInPortName(2)));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph =  replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
