/*
 * Finds a shortest path along out edges between the graph's nodes whose tags match start and end,
 * by a level-by-level breadth-first search, and keeps its nodes in order from start to end;
 * getStart and getEnd read the two ends of that list.
 */
package services.graph.types;

import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * A shortest path of a graph from a start node to an end node, following out edges.
 */
public class SimpleWalk {
    private final List<Node> nodes;

    public SimpleWalk(NodeGraph graph, Node start, Node end) {
        Node from = graph.getNodeByTag(start.getTag());
        Node to = graph.getNodeByTag(end.getTag());
        // Each reached node maps to the node it was first reached from, keyed by identity; the
        // start maps to itself so the rebuild loop below knows where to stop.
        Map<Node, Node> parent = new IdentityHashMap<>();
        parent.put(from, from);
        List<Node> level = new ArrayList<>();
        level.add(from);
        // One level per pass, stopping as soon as the end has a parent, so the first path found
        // has the fewest edges; when start and end are the same node the loop never runs and the
        // walk is just that node.
        while (!level.isEmpty() && !parent.containsKey(to)) {
            List<Node> next = new ArrayList<>();
            for (Node node : level) {
                for (EdgeInfo edge : graph.getOutEdges(node)) {
                    Node child = graph.getDstNode(edge);
                    if (!parent.containsKey(child)) {
                        parent.put(child, node);
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        TestOptions.getInstance().assertion(parent.containsKey(to),
                "SimpleWalk: no path from " + start.getTag() + " to " + end.getTag());
        nodes = new ArrayList<>();
        // Follows parents back from the end, then reverses: parents c->b and b->a give [c, b],
        // then [c, b, a], then [a, b, c].
        for (Node node = to; node != from; node = parent.get(node)) {
            nodes.add(node);
        }
        nodes.add(from);
        Collections.reverse(nodes);
    }

    /**
     * The nodes from the start to the end.
     */
    public List<Node> getNodes() {
        return nodes;
    }

    public Node getStart() {
        return nodes.get(0);
    }

    public Node getEnd() {
        return nodes.get(nodes.size() - 1);
    }
}
