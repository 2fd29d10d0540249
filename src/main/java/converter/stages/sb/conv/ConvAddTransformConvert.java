/*
 * Replaces each QActQTransformSb node with a QReluQResSb copy of it. When the node's
 * smallChannelsOptMode parameter is true, a CpPermutIntSb is also appended that repacks the output
 * to another simd width. replaceAll finds the nodes by class name, rewrites each through
 * replaceOne on the same graph and then runs shape inference.
 */
package converter.stages.sb.conv;

import fenmeRa.converters.flns.transform.TransformTools;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.QActQTransformSb;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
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

public class ConvAddTransformConvert{

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of ConvSliceIfmapConvert");
        NodeGraph outGraph = inGraph;

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, QActQTransformSb.class.getSimpleName());

        for(int idx = 0; idx < foundTags.size(); idx++){
            QActQTransformSb curNode = (QActQTransformSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = ConvAddTransformConvert.replaceOne(outGraph, curNode);
        }
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, QActQTransformSb origNode) {
        NodeGraph sg = new NodeGraph();
        // Keys are port names of the original node; each maps to the node and port in the new
        // subgraph that takes over that connection.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        QReluQResSb curQreluQ = new QReluQResSb(origNode);
        // The copy is relabelled with the QReluQResSb class name so that type-based searches find
        // it under that type.
        curQreluQ.setNodeType(QReluQResSb.class.getSimpleName());
        curQreluQ.calcOutputShape();
        sg.addNode(curQreluQ);
        portMap.put(QReluQSb.deltaQInfoPort, new Tuple2<>(curQreluQ, QReluQSb.deltaQInfoPort));
        portMap.put(QReluQSb.ifmapPort, new Tuple2<>(curQreluQ, QReluQSb.ifmapPort));
        portMap.put(QReluQSb.lutPort, new Tuple2<>(curQreluQ, QReluQSb.lutPort));
        portMap.put(QReluQResSb.resPort, new Tuple2<>(curQreluQ, QReluQResSb.resPort));
        // A missing parameter and a false value both leave ofmap on the QReluQResSb node.
        if (origNode.getParams().containsKey("smallChannelsOptMode")){
            if(origNode.getParamData("smallChannelsOptMode").getBoolean()){
                int simdInDimOrigSize = curQreluQ.getParamData("simdInLogicSize").getInt();
                CpPermutIntSb transformSb = new CpPermutIntSb("transformToChangeSimd",
                        (SbData) origNode.getPortData(QActQTransformSb.ofmapPort),
                        2, 1, simdInDimOrigSize, Arrays.asList(1,0,2), false);
                transformSb.setMemConstraintsIdx(3);
                int simdSize = ((SbData) origNode.getPortData(QReluQSb.ofmapPort)).getMant().getDimSizes(0);
                // Remainder of the logical simd input size over the physical simd size: for
                // example, 20 over simd 16 gives 4, while 3 stays 3.
                int newsimdInDimOrigSize = simdInDimOrigSize%simdSize;
                // The interleave mask is computed from the original logical size, not from the
                // remainder above.
                int mask = TransformTools.getMask(origNode.getParamData("simdInLogicSize").getInt(),simdSize);
                transformSb.setParamData(CpPermutIntSb.interlMaskOut, mask);
                // Update the simd parameters
                transformSb.setParamData("simdInLogicSize", newsimdInDimOrigSize);
                sg.addNode(transformSb);
                sg.addEdge(curQreluQ, transformSb, new EdgeInfo(QReluQSb.ofmapPort, transformSb.getInPortName()));
                // The permute node's output now supplies the original ofmap port, so downstream
                // consumers read the repacked data.
                portMap.put(QReluQSb.ofmapPort, new Tuple2<>(transformSb, transformSb.getOutPortName()));
            } else{
                portMap.put(QReluQSb.ofmapPort, new Tuple2<>(curQreluQ, QReluQSb.ofmapPort));
            }
        }
        else{
            portMap.put(QReluQSb.ofmapPort, new Tuple2<>(curQreluQ, QReluQSb.ofmapPort));
        }
        NodeReplacer nodeReplacer = new NodeReplacer();
        nodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }
}
