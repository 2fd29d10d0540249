/*
 * Inserts a DuplicateElementSb in front of each BroadcastSizeConstriansSb whose fullBroadcastMode
 * parameter is set. A fresh BroadcastSizeConstriansSb built from the original follows it, and
 * nodes not in full-broadcast mode are left as they are. replaceAll collects the tags first, calls
 * replaceOne for each, and runs shape inference once at the end. The graph is changed through
 * NodeReplacer.changeInGraph, and the same graph object is passed back.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BroadcastSizeConstriansSb;
import converter.stages.sb.blocks.DuplicateElementSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BroadcastDuplicateConvertion extends ConverterStage  {

    public BroadcastDuplicateConvertion() {
        super("BroadcastDuplicateConvertion");

    }
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }
    public static NodeGraph replaceAll(NodeGraph inGraph)  {

        TestOptions.getInstance().logger.info("Starting Conversion of Duplicate Broadcast ");

        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, BroadcastSizeConstriansSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++)  {
           BroadcastSizeConstriansSb curNode = (BroadcastSizeConstriansSb) outGraph.getNodeByTag(foundTags.get(idx));
           outGraph = replaceOne(outGraph, curNode);
        }
       NodeGraph inferedGraph =  InferenceSb.shapeInference(outGraph);

        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, BroadcastSizeConstriansSb origNode)   {
        // Only full-broadcast nodes are rewritten. Any other node returns the graph untouched.
        if(origNode.getParamData("fullBroadcastMode").getBoolean()){
            return replaceFullBroadcastMode(inGraph, origNode);
        }
        return inGraph;
    }

    private static NodeGraph replaceFullBroadcastMode(NodeGraph inGraph, BroadcastSizeConstriansSb origNode){
        SbData ifmap = origNode.getInPortData(0);

        NodeGraph sg = new NodeGraph();

        int vectorExponentIndicator = 0;
        boolean unsignedMode = origNode.getParamData("unsignedMode").getBoolean();
        // unsignedMode comes from the parameters that BroadcastDummyConvertion copied from the
        // original FlnSb.
        DuplicateElementSb duplicateElementSb = new DuplicateElementSb("duplicateElement", ifmap, 1, unsignedMode, vectorExponentIndicator);

        // A node of the same type is rebuilt from the original and placed after the duplicate
        // block, so BroadcastConvertion, which runs next and searches by this type, still finds
        // it.
        BroadcastSizeConstriansSb newFlnSb = new BroadcastSizeConstriansSb(origNode);
        sg.addNode(duplicateElementSb);
        sg.addNode(newFlnSb);
        // The edge targets the original node's input port name, which the rebuilt node is expected
        // to share.
        sg.addEdge(duplicateElementSb, newFlnSb, new EdgeInfo(DuplicateElementSb.outPort, origNode.getInPortName()));

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        // Outer input edges now enter the duplicate block, and outer output edges leave from the
        // rebuilt broadcast node.
        portMap.put(origNode.getInPortName(), new Tuple2<Node,String>(duplicateElementSb,DuplicateElementSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<Node,String>(newFlnSb,origNode.getOutPortName()));


        NodeReplacer replaceNode = new NodeReplacer();

        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

        return inGraph;
    }
}
