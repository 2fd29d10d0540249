package services.graph.replacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Replaces one node of a graph by a sub graph. portMap maps each port name of the replaced node to
 * (node of the sub graph, its port): the edges that entered or left that port are joined to the
 * mapped port instead. Edges of ports left out of portMap, or mapped to a null node, are dropped,
 * and so are the sub graph's nodes that have no edge and no mapped port.
 * <p>
 * keepTag: the sub graph's nodes keep their tags; otherwise a sub graph node whose tag already is
 * in the graph is renamed replacedTag_tag. Any tag still taken gets a _k suffix (see
 * NodeGraph.addNode). removePlaceHolders: each placeholder of the sub graph that is not hard and
 * is fed by an edge is short-circuited after the insertion.
 */
public class NodeReplacer {

    /**
     * Works on a copy of inGraph (same node objects) and returns it; inGraph is left as it was.
     */
    public static NodeGraph exec(NodeGraph inGraph, Node nodeToReplace, NodeGraph subGraph,
                                 Map<String, Tuple2<Node, String>> portMap) {
        return exec(inGraph, nodeToReplace, subGraph, portMap, false, false);
    }

    public static NodeGraph exec(NodeGraph inGraph, Node nodeToReplace, NodeGraph subGraph,
                                 Map<String, Tuple2<Node, String>> portMap, boolean keepTag) {
        return exec(inGraph, nodeToReplace, subGraph, portMap, keepTag, false);
    }

    public static NodeGraph exec(NodeGraph inGraph, Node nodeToReplace, NodeGraph subGraph,
                                 Map<String, Tuple2<Node, String>> portMap, boolean keepTag,
                                 boolean removePlaceHolders) {
        NodeGraph outGraph = new NodeGraph(inGraph);
        return changeInGraph(outGraph, nodeToReplace, subGraph, portMap, keepTag, removePlaceHolders);
    }

    /**
     * Edits inGraph itself and returns it.
     */
    public static NodeGraph changeInGraph(NodeGraph inGraph, Node nodeToReplace, NodeGraph subGraph,
                                          Map<String, Tuple2<Node, String>> portMap, boolean keepTag,
                                          boolean removePlaceHolders) {
        Node target = inGraph.getNodeByTag(nodeToReplace.getTag());
        TestOptions.getInstance().assertion(target != null,
                "NodeReplacer: node " + nodeToReplace.getTag() + " is not in the graph");
        Map<String, Tuple2<Node, String>> subPorts = new LinkedHashMap<>();
        for (Map.Entry<String, Tuple2<Node, String>> entry : portMap.entrySet()) {
            // A port mapped to no node (its place holder was left out of the sub graph) is dropped.
            if (entry.getValue().first == null) {
                continue;
            }
            subPorts.put(entry.getKey(), new Tuple2<>(subGraphNode(subGraph, entry.getValue().first),
                    entry.getValue().second));
        }
        List<EdgeInfo> inEdges = inGraph.getInEdges(target);
        List<Node> srcNodes = new ArrayList<>();
        for (EdgeInfo edge : inEdges) {
            srcNodes.add(inGraph.getSrcNode(edge));
        }
        List<EdgeInfo> outEdges = inGraph.getOutEdges(target);
        List<Node> dstNodes = new ArrayList<>();
        for (EdgeInfo edge : outEdges) {
            dstNodes.add(inGraph.getDstNode(edge));
        }
        String replacedTag = target.getTag();
        inGraph.removeNode(target);
        // A sub graph node with no edge that takes no mapped port can never be reached: left out.
        for (Node node : new ArrayList<>(subGraph.nodes())) {
            boolean mapped = false;
            for (Tuple2<Node, String> subPort : subPorts.values()) {
                mapped |= subPort.first == node;
            }
            if (!mapped && subGraph.getInEdges(node).isEmpty() && subGraph.getOutEdges(node).isEmpty()) {
                subGraph.removeNode(node);
            }
        }

        List<Node> inserted = insertSubGraph(inGraph, subGraph, keepTag ? null : replacedTag);

        for (int idx = 0; idx < inEdges.size(); idx++) {
            EdgeInfo edge = inEdges.get(idx);
            Tuple2<Node, String> subPort = subPorts.get(edge.getDstPort());
            if (subPort != null) {
                inGraph.addEdge(srcNodes.get(idx), subPort.first, new EdgeInfo(edge.getSrcPort(), subPort.second));
            }
        }
        for (int idx = 0; idx < outEdges.size(); idx++) {
            EdgeInfo edge = outEdges.get(idx);
            Tuple2<Node, String> subPort = subPorts.get(edge.getSrcPort());
            if (subPort != null) {
                inGraph.addEdge(subPort.first, dstNodes.get(idx), new EdgeInfo(subPort.second, edge.getDstPort()));
            }
        }
        if (removePlaceHolders) {
            removePlaceHolders(inGraph, inserted);
        }
        return inGraph;
    }

    /**
     * The node of subGraph that node stands for: node itself, or the sub graph node with its tag.
     */
    static Node subGraphNode(NodeGraph subGraph, Node node) {
        Node subNode = subGraph.getNodeByTag(node.getTag());
        return subNode != null ? subNode : node;
    }

    /**
     * Adds the nodes and edges of subGraph to graph and returns the added nodes. With a prefix, a
     * node whose tag is taken in graph is renamed prefix_tag first.
     */
    static List<Node> insertSubGraph(NodeGraph graph, NodeGraph subGraph, String prefix) {
        List<Node> nodes = subGraph.nodes();
        List<EdgeInfo> edges = subGraph.edges();
        List<Node[]> ends = new ArrayList<>();
        for (EdgeInfo edge : edges) {
            ends.add(new Node[]{subGraph.getSrcNode(edge), subGraph.getDstNode(edge)});
        }
        for (Node node : nodes) {
            Node holder = graph.getNodeByTag(node.getTag());
            if (prefix != null && !prefix.isEmpty() && holder != null && holder != node) {
                node.setTag(prefix + "_" + node.getTag());
            }
            graph.addNode(node);
        }
        for (int idx = 0; idx < edges.size(); idx++) {
            graph.addEdge(ends.get(idx)[0], ends.get(idx)[1], edges.get(idx));
        }
        return nodes;
    }

    private static void removePlaceHolders(NodeGraph graph, List<Node> nodes) {
        for (Node node : nodes) {
            boolean isPlaceHolder = node.getNodeType().startsWith("PlaceHolder");
            boolean isHard = node.getParamData("hard") != null && node.getParamData("hard").getBoolean();
            if (isPlaceHolder && !isHard && !graph.getInEdges(node).isEmpty()) {
                NodeShortCircuit.execChangeInGraph(graph, node);
            }
        }
    }
}
