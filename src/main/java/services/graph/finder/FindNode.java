package services.graph.finder;

import dsp.common.Param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Finds nodes of a graph by type, class or tag prefix. Results are new lists in graph order.
 */
public class FindNode {

    public static List<Node> FindNodeByType(NodeGraph graph, String nodeType) {
        List<Node> found = new ArrayList<>();
        for (Node node : graph.nodes()) {
            if (node.getNodeType().equals(nodeType)) {
                found.add(node);
            }
        }
        return found;
    }

    public static List<String> FindNodeTagsByType(NodeGraph graph, String nodeType) {
        return FindNodeTagsByType(graph, Collections.singletonList(nodeType));
    }

    /**
     * The tags of the nodes whose type is any of nodeTypes.
     */
    public static List<String> FindNodeTagsByType(NodeGraph graph, List<String> nodeTypes) {
        List<String> found = new ArrayList<>();
        for (Node node : graph.nodes()) {
            if (nodeTypes.contains(node.getNodeType())) {
                found.add(node.getTag());
            }
        }
        return found;
    }

    /**
     * The tags of the nodes of type nodeType whose tag starts with prefixTag.
     */
    public static List<String> FindNodeTagsByPrefixTagAndType(NodeGraph graph, String prefixTag, String nodeType) {
        List<String> found = new ArrayList<>();
        for (Node node : FindNodeByType(graph, nodeType)) {
            if (node.getTag().startsWith(prefixTag)) {
                found.add(node.getTag());
            }
        }
        return found;
    }

    /**
     * The nodes whose class is exactly cls.
     */
    public static List<Node> FindNodeByClass(NodeGraph graph, Class<?> cls) {
        List<Node> found = new ArrayList<>();
        for (Node node : graph.nodes()) {
            if (node.getClass().equals(cls)) {
                found.add(node);
            }
        }
        return found;
    }

    /**
     * The tags of the nodes whose param paramName equals value.
     */
    public static List<String> FindNodeByOneParam(NodeGraph graph, String paramName, Param value) {
        List<String> found = new ArrayList<>();
        for (Node node : graph.nodes()) {
            if (value.equals(node.getParamData(paramName))) {
                found.add(node.getTag());
            }
        }
        return found;
    }
}
