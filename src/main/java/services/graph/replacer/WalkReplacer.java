package services.graph.replacer;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.types.SimpleWalk;

/**
 * Replaces the nodes of a walk by a sub graph. inPortMap maps the in port names of the walk's start
 * node, outPortMap the out port names of its end node, to (sub graph node, port); the outside edges
 * of those ports are joined to the mapped ports.
 */
public class WalkReplacer {

    /**
     * Works on a copy of inGraph (same node objects) and returns it.
     */
    public NodeGraph exec(NodeGraph inGraph, SimpleWalk walk, NodeGraph subGraph,
                          Map<String, Tuple2<Node, String>> inPortMap,
                          Map<String, Tuple2<Node, String>> outPortMap) {
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<Node> walkNodes = walk.getNodes();
        List<EdgeInfo> inEdges = outGraph.getInEdges(walk.getStart());
        List<Node> srcNodes = new ArrayList<>();
        for (EdgeInfo edge : inEdges) {
            srcNodes.add(outGraph.getSrcNode(edge));
        }
        List<EdgeInfo> outEdges = outGraph.getOutEdges(walk.getEnd());
        List<Node> dstNodes = new ArrayList<>();
        for (EdgeInfo edge : outEdges) {
            dstNodes.add(outGraph.getDstNode(edge));
        }
        for (Node node : walkNodes) {
            outGraph.removeNode(node);
        }
        NodeReplacer.insertSubGraph(outGraph, subGraph, null);

        for (int idx = 0; idx < inEdges.size(); idx++) {
            Tuple2<Node, String> subPort = inPortMap.get(inEdges.get(idx).getDstPort());
            if (subPort != null && !walkNodes.contains(srcNodes.get(idx))) {
                outGraph.addEdge(srcNodes.get(idx), NodeReplacer.subGraphNode(subGraph, subPort.first),
                        new EdgeInfo(inEdges.get(idx).getSrcPort(), subPort.second));
            }
        }
        for (int idx = 0; idx < outEdges.size(); idx++) {
            Tuple2<Node, String> subPort = outPortMap.get(outEdges.get(idx).getSrcPort());
            if (subPort != null && !walkNodes.contains(dstNodes.get(idx))) {
                outGraph.addEdge(NodeReplacer.subGraphNode(subGraph, subPort.first), dstNodes.get(idx),
                        new EdgeInfo(subPort.second, outEdges.get(idx).getDstPort()));
            }
        }
        return outGraph;
    }
}
