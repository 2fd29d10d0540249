package services.graph.basic;

import java.lang.reflect.Constructor;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A copy of a graph whose nodes are copies too (made with each node class's copy constructor), so
 * the replica's nodes can be changed or disconnected without touching the original graph's nodes.
 * A node whose class has no copy constructor is shared with the original.
 */
public class NodeGraphReplica extends NodeGraph {
    private final Map<Node, Node> origToReplica;

    public NodeGraphReplica(NodeGraph other) {
        this(other, new IdentityHashMap<>());
    }

    private NodeGraphReplica(NodeGraph other, Map<Node, Node> origToReplica) {
        super(other, node -> {
            Node copy = copyNode(node);
            origToReplica.put(node, copy);
            return copy;
        });
        this.origToReplica = origToReplica;
    }

    /**
     * The replica's node for a node of the original graph.
     */
    public Node getOrigNode(Node origNode) {
        return origToReplica.get(origNode);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Node copyNode(Node node) {
        try {
            Constructor<? extends Node> copyConstructor = node.getClass().getConstructor(node.getClass());
            return copyConstructor.newInstance(node);
        } catch (ReflectiveOperationException e) {
            return node;
        }
    }
}
