package services.graph.replacer;

import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Removes a pass-through node: the source feeding its first in edge is joined directly to every
 * destination of its out edges.
 */
public class NodeShortCircuit {

    /**
     * Works on a copy of inGraph (same node objects) and returns it.
     */
    public static NodeGraph exec(NodeGraph inGraph, Node node) {
        NodeGraph outGraph = new NodeGraph(inGraph);
        return execChangeInGraph(outGraph, node);
    }

    /**
     * Edits inGraph itself and returns it.
     */
    public static NodeGraph execChangeInGraph(NodeGraph inGraph, Node node) {
        Node target = inGraph.getNodeByTag(node.getTag());
        TestOptions.getInstance().assertion(target != null,
                "NodeShortCircuit: node " + node.getTag() + " is not in the graph");
        List<EdgeInfo> inEdges = inGraph.getInEdges(target);
        if (!inEdges.isEmpty()) {
            EdgeInfo inEdge = inEdges.get(0);
            Node src = inGraph.getSrcNode(inEdge);
            for (EdgeInfo outEdge : inGraph.getOutEdges(target)) {
                inGraph.addEdge(src, inGraph.getDstNode(outEdge), new EdgeInfo(inEdge.getSrcPort(), outEdge.getDstPort()));
            }
        }
        inGraph.removeNode(target);
        return inGraph;
    }
}
