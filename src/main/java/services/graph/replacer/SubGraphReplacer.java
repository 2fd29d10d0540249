package services.graph.replacer;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Replaces a region of a graph by a sub graph. The region is given by its boundary edges:
 * inPortMap maps each edge entering the region to the (sub graph node, port) that takes its
 * destination's place, outPortMap maps each edge leaving the region to the (sub graph node, port)
 * that takes its source's place. The region's nodes are removed: the entered and the left nodes
 * and those on a path from an entered node to a left node.
 */
public class SubGraphReplacer {

    /**
     * Edits inGraph itself and returns it. A non-empty tagToKeep renames a sub graph node whose tag
     * is taken in the graph to tagToKeep_tag.
     */
    public NodeGraph changeInGraph(NodeGraph inGraph, NodeGraph subGraph,
                                   Map<EdgeInfo, Tuple2<Node, String>> inPortMap,
                                   Map<EdgeInfo, Tuple2<Node, String>> outPortMap, String tagToKeep) {
        List<Node> entered = new ArrayList<>();
        List<Node[]> inEnds = new ArrayList<>();
        for (EdgeInfo edge : inPortMap.keySet()) {
            inEnds.add(new Node[]{inGraph.getSrcNode(edge), NodeReplacer.subGraphNode(subGraph, inPortMap.get(edge).first)});
            entered.add(inGraph.getDstNode(edge));
        }
        List<Node> left = new ArrayList<>();
        List<Node[]> outEnds = new ArrayList<>();
        for (EdgeInfo edge : outPortMap.keySet()) {
            outEnds.add(new Node[]{NodeReplacer.subGraphNode(subGraph, outPortMap.get(edge).first), inGraph.getDstNode(edge)});
            left.add(inGraph.getSrcNode(edge));
        }
        Set<Node> below = reach(inGraph, entered, true);
        Set<Node> above = reach(inGraph, left, false);
        List<Node> region = new ArrayList<>();
        for (Node node : inGraph.nodes()) {
            if (entered.contains(node) || left.contains(node) || (below.contains(node) && above.contains(node))) {
                region.add(node);
            }
        }
        for (EdgeInfo edge : inPortMap.keySet()) {
            inGraph.removeEdge(edge);
        }
        for (EdgeInfo edge : outPortMap.keySet()) {
            inGraph.removeEdge(edge);
        }
        for (Node node : region) {
            inGraph.removeNode(node);
        }
        NodeReplacer.insertSubGraph(inGraph, subGraph, tagToKeep);

        int idx = 0;
        for (Map.Entry<EdgeInfo, Tuple2<Node, String>> entry : inPortMap.entrySet()) {
            Node[] ends = inEnds.get(idx++);
            if (ends[0] != null) {
                inGraph.addEdge(ends[0], ends[1], new EdgeInfo(entry.getKey().getSrcPort(), entry.getValue().second));
            }
        }
        idx = 0;
        for (Map.Entry<EdgeInfo, Tuple2<Node, String>> entry : outPortMap.entrySet()) {
            Node[] ends = outEnds.get(idx++);
            if (ends[1] != null) {
                inGraph.addEdge(ends[0], ends[1], new EdgeInfo(entry.getValue().second, entry.getKey().getDstPort()));
            }
        }
        return inGraph;
    }

    /**
     * The given nodes and all nodes below them (down) or above them (up).
     */
    private static Set<Node> reach(NodeGraph graph, List<Node> starts, boolean down) {
        Set<Node> reached = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Node> pending = new ArrayList<>();
        for (Node node : starts) {
            if (node != null && reached.add(node)) {
                pending.add(node);
            }
        }
        while (!pending.isEmpty()) {
            Node node = pending.remove(pending.size() - 1);
            for (Node next : down ? graph.getChildren(node) : graph.getAncestors(node)) {
                if (reached.add(next)) {
                    pending.add(next);
                }
            }
        }
        return reached;
    }
}
