/*
 * Deletes each node whose ShapeBox.realSbName parameter equals Param(false), along with its
 * outgoing edges, then reruns shape inference if any such node was found. exec surrounds
 * removeAllUnRealSb with the stage's graph dumps. replaceOne removes a single node from the graph
 * passed in.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Param;
import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class RemoveUnReal  extends ConverterStage {
    public RemoveUnReal () {
        super ("RemoveUnRealSb");
    }


    public NodeGraph exec(NodeGraph inGraph) {
        this.writeInGraph(inGraph);
        NodeGraph outGraph = RemoveUnReal.removeAllUnRealSb(inGraph);
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph removeAllUnRealSb (NodeGraph inGraph) {
        TestOptions testOptions = TestOptions.getInstance();
        testOptions.logger.info("Removing Unreal nodes");
        NodeGraph outGraph = inGraph;
        // Nodes are matched by the value of one parameter, not by type, so any node kind with that
        // flag set to false is removed.
        List<String> foundTags = FindNode.FindNodeByOneParam(outGraph, ShapeBox.realSbName, new Param(false));

        for (int idx = 0; idx < foundTags.size(); idx++) {
            Node curNode = (Node)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = RemoveUnReal.replaceOne(outGraph, curNode);
        }
        NodeGraph inferedGraph = outGraph;
        if (foundTags.size() > 0) {
            inferedGraph = InferenceSb.shapeInference(outGraph);
        }
        return inferedGraph;
    }


    public static NodeGraph replaceOne (NodeGraph inGraph, Node phNode) {
        inGraph.removeNodeAndOutEdges(phNode);
        return inGraph;
    }

}
