package services.graph.basic;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.api.DBox;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * A directed graph of nodes joined by edges between named ports. Nodes are kept in insertion order
 * and each tag names one node: a node added under a tag that another node already has is renamed
 * tag_1, tag_2, ... An edge is an EdgeInfo object, identified by identity; the in and out edges of
 * a node are kept in the order they were added.
 * <p>
 * Methods that look a node up accept the graph's own node object or any node with the same tag;
 * addEdge adds a node object that is not in the graph.
 */
public class NodeGraph {
    protected final Map<String, Node> nodesMap = new LinkedHashMap<>();
    protected final Map<EdgeInfo, Node[]> edgesMap = new LinkedHashMap<>();
    protected final Map<Node, List<EdgeInfo>> inEdgesMap = new IdentityHashMap<>();
    protected final Map<Node, List<EdgeInfo>> outEdgesMap = new IdentityHashMap<>();
    protected List<String> orderOfHeads = new ArrayList<>();
    protected String tail;
    protected int maxDepth = 0;

    public NodeGraph() {
    }

    /**
     * Copies the structure: the new graph holds the same edge objects and the same nodes, so
     * removing or adding nodes and edges in one graph leaves the other as it was. Boxes (DBox) are
     * the exception: each is a copy that holds the same port descriptors, so that the boxes that a
     * converter step takes over (e.g. the L1 boxes of a process, merged back in place of their L2
     * boxes) are nodes of their own.
     */
    public NodeGraph(NodeGraph other) {
        this(other, NodeGraph::copyBox);
    }

    private static Node copyBox(Node node) {
        if (!(node instanceof DBox)) {
            return node;
        }
        DBox copy = ((DBox) node).copy();
        copy.getInPortsMap().putAll(((DBox) node).getInPortsMap());
        copy.getOutPortsMap().putAll(((DBox) node).getOutPortsMap());
        return copy;
    }

    /**
     * Copies other, putting nodeCopier(node) in place of each of its nodes.
     */
    protected NodeGraph(NodeGraph other, UnaryOperator<Node> nodeCopier) {
        Map<Node, Node> copies = new IdentityHashMap<>();
        for (Node node : other.nodesMap.values()) {
            Node copy = nodeCopier.apply(node);
            copies.put(node, copy);
            addNode(copy);
        }
        for (Map.Entry<EdgeInfo, Node[]> entry : other.edgesMap.entrySet()) {
            addEdge(copies.get(entry.getValue()[0]), copies.get(entry.getValue()[1]), entry.getKey());
        }
        this.orderOfHeads = new ArrayList<>(other.orderOfHeads);
        this.tail = other.tail;
        this.maxDepth = other.maxDepth;
    }

    // ------------------------------ nodes ------------------------------

    /**
     * Adds node; a node already in the graph is left as it is.
     */
    public void addNode(Node node) {
        if (inEdgesMap.containsKey(node)) {
            return;
        }
        if (nodesMap.containsKey(node.getTag())) {
            String newTag = getUniqueTag(node.getTag());
            TestOptions.getInstance().logger.debug("tag " + node.getTag() + " exists, node renamed to " + newTag);
            node.setTag(newTag);
        }
        nodesMap.put(node.getTag(), node);
        inEdgesMap.put(node, new ArrayList<>());
        outEdgesMap.put(node, new ArrayList<>());
    }

    /**
     * Adds the nodes and the edges of graph to this graph. The added nodes keep their tags (the
     * dependencies of the graph name them): a node of this graph under one of those tags, such as
     * the L2 box that they replace, is renamed instead (see addNode).
     */
    public void addGraph(NodeGraph graph) {
        for (Node node : graph.nodesMap.values()) {
            Node taken = nodesMap.get(node.getTag());
            if (taken != null && taken != node) {
                changeNodeTag(node.getTag(), getUniqueTag(node.getTag()));
            }
            addNode(node);
        }
        for (Map.Entry<EdgeInfo, Node[]> entry : graph.edgesMap.entrySet()) {
            addEdge(entry.getValue()[0], entry.getValue()[1], entry.getKey());
        }
    }

    /**
     * Returns tag if no node has it, else the first free tag_k (k = 1, 2, ...).
     */
    private String getUniqueTag(String tag) {
        if (!nodesMap.containsKey(tag)) {
            return tag;
        }
        int idx = 1;
        while (nodesMap.containsKey(tag + "_" + idx)) {
            idx++;
        }
        return tag + "_" + idx;
    }

    /**
     * Removes node together with all its edges.
     */
    public void removeNode(Node node) {
        Node own = find(node);
        if (own == null) {
            return;
        }
        for (EdgeInfo edge : new ArrayList<>(inEdgesMap.get(own))) {
            removeEdge(edge);
        }
        for (EdgeInfo edge : new ArrayList<>(outEdgesMap.get(own))) {
            removeEdge(edge);
        }
        inEdgesMap.remove(own);
        outEdgesMap.remove(own);
        nodesMap.entrySet().removeIf(entry -> entry.getValue() == own);
    }

    public void removeNodeAndEdges(Node node) {
        removeNode(node);
    }

    /**
     * Removes node and its in edges. Its out edges lose their source too, so they go as well.
     */
    public void removeNodeAndInEdges(Node node) {
        removeNode(node);
    }

    /**
     * Removes node and its out edges. Its in edges lose their destination too, so they go as well.
     */
    public void removeNodeAndOutEdges(Node node) {
        removeNode(node);
    }

    /**
     * The node with that tag, or null.
     */
    public Node getNodeByTag(String tag) {
        Node node = nodesMap.get(tag);
        if (node == null) {
            node = findRetagged(tag);
        }
        return node;
    }

    public boolean isNodeTagExist(String tag) {
        return getNodeByTag(tag) != null;
    }

    /**
     * The nodes whose tag equals tag (fullMatch) or contains it, in graph order.
     */
    public List<Node> getNodeByPartialTag(String tag, boolean fullMatch) {
        List<Node> found = new ArrayList<>();
        for (Node node : nodesMap.values()) {
            if (fullMatch ? node.getTag().equals(tag) : node.getTag().contains(tag)) {
                found.add(node);
            }
        }
        return found;
    }

    public boolean isPartialNodeTagExist(String tag) {
        return !getNodeByPartialTag(tag, false).isEmpty();
    }

    /**
     * Gives the node tagged oldTag the tag newTag, keeping its place in the graph order.
     */
    public void changeNodeTag(String oldTag, String newTag) {
        Node node = getNodeByTag(oldTag);
        TestOptions.getInstance().assertion(node != null, "changeNodeTag: no node tagged " + oldTag);
        if (oldTag.equals(newTag)) {
            return;
        }
        TestOptions.getInstance().assertion(!nodesMap.containsKey(newTag), "changeNodeTag: tag " + newTag + " exists");
        node.setTag(newTag);
        refileByTags();
    }

    /**
     * The nodes in graph order; the list is a copy.
     */
    public List<Node> nodes() {
        return new ArrayList<>(nodesMap.values());
    }

    public Set<Node> getNodesSet() {
        return new LinkedHashSet<>(nodesMap.values());
    }

    // ------------------------------ edges ------------------------------

    /**
     * Adds an edge from the out port edgeInfo.getSrcPort() of src to the in port
     * edgeInfo.getDstPort() of dst. Node objects not yet in the graph are added, renamed when their
     * tag is taken (see addNode). An EdgeInfo object that already is an edge of this graph is
     * copied, so each edge stays one object.
     */
    public void addEdge(Node src, Node dst, EdgeInfo edgeInfo) {
        addNode(src);
        addNode(dst);
        EdgeInfo edge = edgesMap.containsKey(edgeInfo) ? new EdgeInfo(edgeInfo) : edgeInfo;
        edgesMap.put(edge, new Node[]{src, dst});
        outEdgesMap.get(src).add(edge);
        inEdgesMap.get(dst).add(edge);
    }

    public void removeEdge(EdgeInfo edgeInfo) {
        Node[] ends = edgesMap.remove(edgeInfo);
        if (ends == null) {
            return;
        }
        outEdgesMap.get(ends[0]).remove(edgeInfo);
        inEdgesMap.get(ends[1]).remove(edgeInfo);
    }

    /**
     * All edges in the order they were added; the list is a copy.
     */
    public List<EdgeInfo> edges() {
        return new ArrayList<>(edgesMap.keySet());
    }

    public Node getSrcNode(EdgeInfo edgeInfo) {
        Node[] ends = edgesMap.get(edgeInfo);
        return ends == null ? null : ends[0];
    }

    public Node getDstNode(EdgeInfo edgeInfo) {
        Node[] ends = edgesMap.get(edgeInfo);
        return ends == null ? null : ends[1];
    }

    /**
     * The in edges of node in the order they were added (a new list; empty for an unknown node).
     */
    public List<EdgeInfo> getInEdges(Node node) {
        Node own = find(node);
        return own == null ? new ArrayList<>() : new ArrayList<>(inEdgesMap.get(own));
    }

    public List<EdgeInfo> getOutEdges(Node node) {
        Node own = find(node);
        return own == null ? new ArrayList<>() : new ArrayList<>(outEdgesMap.get(own));
    }

    public Set<EdgeInfo> getInEdgesSet(Node node) {
        return new LinkedHashSet<>(getInEdges(node));
    }

    public Set<EdgeInfo> getOutEdgesSet(Node node) {
        return new LinkedHashSet<>(getOutEdges(node));
    }

    /**
     * The first in edge of node that enters its port portName, or null.
     */
    public EdgeInfo getInEdgeByPortName(Node node, String portName) {
        for (EdgeInfo edge : getInEdges(node)) {
            if (edge.getDstPort().equals(portName)) {
                return edge;
            }
        }
        return null;
    }

    /**
     * The first out edge of node that leaves its port portName, or null.
     */
    public EdgeInfo getOutEdgeByPortName(Node node, String portName) {
        List<EdgeInfo> edges = getOutEdgesByPortName(node, portName);
        return edges.isEmpty() ? null : edges.get(0);
    }

    public List<EdgeInfo> getOutEdgesByPortName(Node node, String portName) {
        List<EdgeInfo> found = new ArrayList<>();
        for (EdgeInfo edge : getOutEdges(node)) {
            if (edge.getSrcPort().equals(portName)) {
                found.add(edge);
            }
        }
        return found;
    }

    /**
     * The source of the edge entering the in port portName of node, or null.
     */
    public Node getSrcConnectedToInPort(Node node, String portName) {
        EdgeInfo edge = getInEdgeByPortName(node, portName);
        return edge == null ? null : getSrcNode(edge);
    }

    public boolean isSrcNodeExist(Node node, String portName) {
        return getSrcConnectedToInPort(node, portName) != null;
    }

    /**
     * The distinct destinations of the edges leaving the out port portName of node.
     */
    public List<Node> getChildrenConnectedToPort(Node node, String portName) {
        return distinctEnds(getOutEdgesByPortName(node, portName), 1);
    }

    /**
     * The distinct destinations of the out edges of node, in edge order.
     */
    public List<Node> getChildren(Node node) {
        return distinctEnds(getOutEdges(node), 1);
    }

    /**
     * The distinct sources of the in edges of node (its direct parents), in edge order.
     */
    public List<Node> getAncestors(Node node) {
        return distinctEnds(getInEdges(node), 0);
    }

    /**
     * The distinct sources (end 0) or destinations (end 1) of edges, in edge order.
     */
    private List<Node> distinctEnds(List<EdgeInfo> edges, int end) {
        Set<Node> seen = newIdentitySet();
        List<Node> found = new ArrayList<>();
        for (EdgeInfo edge : edges) {
            Node node = edgesMap.get(edge)[end];
            if (seen.add(node)) {
                found.add(node);
            }
        }
        return found;
    }

    // ------------------------------ dependencies ------------------------------

    /**
     * True when a path of edges leads from src to dst (src itself included).
     */
    public boolean isGraphDependant(Node src, Node dst) {
        return isGraphDependantLimitDepth(src, dst, 0, Integer.MAX_VALUE);
    }

    /**
     * True when a path of at most maxDepth - curDepth edges leads from src to dst.
     */
    public boolean isGraphDependantLimitDepth(Node src, Node dst, int curDepth, int maxDepth) {
        Node from = find(src);
        Node to = find(dst);
        if (from == null || to == null) {
            return false;
        }
        Set<Node> visited = newIdentitySet();
        List<Node> level = new ArrayList<>();
        level.add(from);
        visited.add(from);
        for (int depth = curDepth; !level.isEmpty(); depth++) {
            if (visited.contains(to)) {
                return true;
            }
            if (depth >= maxDepth) {
                return false;
            }
            List<Node> next = new ArrayList<>();
            for (Node node : level) {
                for (EdgeInfo edge : outEdgesMap.get(node)) {
                    Node child = getDstNode(edge);
                    if (visited.add(child)) {
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        return false;
    }

    // ------------------------------ orders ------------------------------

    public List<String> getOrderOfHeads() {
        return orderOfHeads;
    }

    /**
     * Names of the heads (nodes without in edges) that getNodesDfsLogicSorted puts first, in this
     * order. A head matches a name when its tag is the name or starts with name + "#".
     */
    public void setOrderOfHeads(List<String> orderOfHeads) {
        this.orderOfHeads = new ArrayList<>(orderOfHeads);
    }

    /**
     * Name of the sinks (nodes without out edges) that getNodesDfsLogicSorted visits last.
     */
    public void setTail(String tail) {
        this.tail = tail;
    }

    /**
     * The number of nodes on the longest path, as found by the last sort of this graph (or set).
     */
    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    /**
     * Kahn's order: sources first in graph order, then each node as soon as all its sources came.
     * Nodes on a cycle follow at the end in graph order. Sets the max depth.
     */
    public List<Node> getNodesTopoSorted() {
        Map<Node, Integer> inDegree = new IdentityHashMap<>();
        Deque<Node> ready = new ArrayDeque<>();
        for (Node node : nodesMap.values()) {
            int degree = inEdgesMap.get(node).size();
            inDegree.put(node, degree);
            if (degree == 0) {
                ready.add(node);
            }
        }
        List<Node> sorted = new ArrayList<>();
        Set<Node> done = newIdentitySet();
        while (!ready.isEmpty()) {
            Node node = ready.poll();
            sorted.add(node);
            done.add(node);
            for (EdgeInfo edge : outEdgesMap.get(node)) {
                Node child = getDstNode(edge);
                int degree = inDegree.get(child) - 1;
                inDegree.put(child, degree);
                if (degree == 0) {
                    ready.add(child);
                }
            }
        }
        for (Node node : nodesMap.values()) {
            if (!done.contains(node)) {
                sorted.add(node);
            }
        }
        maxDepth = calcMaxDepth(sorted);
        return sorted;
    }

    /**
     * A new graph with the same nodes and edges, its nodes in topological order.
     */
    public NodeGraph getSortedGraphTopological() {
        return sortedGraph(getNodesTopoSorted());
    }

    /**
     * Depth-first logic order: first the heads named by orderOfHeads, in that order; then, sink by
     * sink (the tail sinks last), each node after all its sources, the sources taken in the order
     * of the node's in edges. Sets the max depth.
     */
    public List<Node> getNodesDfsLogicSorted() {
        List<Node> sorted = new ArrayList<>();
        Set<Node> visited = newIdentitySet();
        for (String headName : orderOfHeads) {
            for (Node node : nodesMap.values()) {
                if (inEdgesMap.get(node).isEmpty() && matchesName(node, headName) && visited.add(node)) {
                    sorted.add(node);
                }
            }
        }
        List<Node> roots = new ArrayList<>();
        List<Node> tailRoots = new ArrayList<>();
        for (Node node : nodesMap.values()) {
            if (outEdgesMap.get(node).isEmpty()) {
                (tail != null && matchesName(node, tail) ? tailRoots : roots).add(node);
            }
        }
        roots.addAll(tailRoots);
        roots.addAll(nodesMap.values());
        for (Node root : roots) {
            visitSources(root, visited, sorted);
        }
        maxDepth = calcMaxDepth(sorted);
        return sorted;
    }

    /**
     * A new graph with the same nodes and edges, its nodes in DFS logic order.
     */
    public NodeGraph getNodesAndMapDfsLogicSorted() {
        return sortedGraph(getNodesDfsLogicSorted());
    }

    private NodeGraph sortedGraph(List<Node> sortedNodes) {
        NodeGraph sorted = new NodeGraph();
        for (Node node : sortedNodes) {
            sorted.addNode(node);
        }
        for (Map.Entry<EdgeInfo, Node[]> entry : edgesMap.entrySet()) {
            sorted.addEdge(entry.getValue()[0], entry.getValue()[1], entry.getKey());
        }
        sorted.orderOfHeads = new ArrayList<>(orderOfHeads);
        sorted.tail = tail;
        sorted.maxDepth = maxDepth;
        return sorted;
    }

    /**
     * Post-order walk up the in edges of root, without recursion so long chains fit.
     */
    private void visitSources(Node root, Set<Node> visited, List<Node> sorted) {
        if (!visited.add(root)) {
            return;
        }
        Deque<Node> nodeStack = new ArrayDeque<>();
        Deque<Integer> edgeIdxStack = new ArrayDeque<>();
        nodeStack.push(root);
        edgeIdxStack.push(0);
        while (!nodeStack.isEmpty()) {
            Node node = nodeStack.peek();
            int edgeIdx = edgeIdxStack.pop();
            List<EdgeInfo> inEdges = inEdgesMap.get(node);
            if (edgeIdx < inEdges.size()) {
                edgeIdxStack.push(edgeIdx + 1);
                Node src = getSrcNode(inEdges.get(edgeIdx));
                if (visited.add(src)) {
                    nodeStack.push(src);
                    edgeIdxStack.push(0);
                }
            } else {
                nodeStack.pop();
                sorted.add(node);
            }
        }
    }

    private int calcMaxDepth(List<Node> sorted) {
        Map<Node, Integer> depth = new IdentityHashMap<>();
        int max = 0;
        for (Node node : sorted) {
            int nodeDepth = 1;
            for (EdgeInfo edge : inEdgesMap.get(node)) {
                Integer srcDepth = depth.get(getSrcNode(edge));
                if (srcDepth != null) {
                    nodeDepth = Math.max(nodeDepth, srcDepth + 1);
                }
            }
            depth.put(node, nodeDepth);
            max = Math.max(max, nodeDepth);
        }
        return max;
    }

    private static boolean matchesName(Node node, String name) {
        return node.getTag().equals(name) || node.getTag().startsWith(name + "#");
    }

    // ------------------------------ lookup ------------------------------

    /**
     * The graph's node for node: node itself when it is in the graph, else the node with its tag.
     */
    protected Node find(Node node) {
        if (node == null) {
            return null;
        }
        if (inEdgesMap.containsKey(node)) {
            return node;
        }
        return getNodeByTag(node.getTag());
    }

    /**
     * Finds a node whose tag was changed with setTag while in the graph, and files it under its
     * new tag.
     */
    private Node findRetagged(String tag) {
        for (Node node : nodesMap.values()) {
            if (node.getTag().equals(tag)) {
                refileByTags();
                return node;
            }
        }
        return null;
    }

    private void refileByTags() {
        List<Node> order = new ArrayList<>(nodesMap.values());
        nodesMap.clear();
        for (Node cur : order) {
            nodesMap.put(cur.getTag(), cur);
        }
    }

    private static Set<Node> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
