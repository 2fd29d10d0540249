/*
 * Tests NodeGraph and the classes that rewrite it, all against one fixture: in feeds mid, mid
 * feeds out's "i" port, and in also feeds out's "aux" port. JUnit builds a new test instance for
 * each test method by default, so every test starts from an unedited fixture. The tests cover
 * ordering, dependency queries, tag uniqueness, shallow copies against replicas, and three ways of
 * replacing nodes.
 */
package services.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;
import services.graph.replacer.NodeReplacer;
import services.graph.replacer.NodeShortCircuit;
import services.graph.replacer.SubGraphReplacer;

class NodeGraphTest {

    /**
     * Field initializers run in textual order, so graph must be declared first; the add calls
     * below would otherwise reach a null graph.
     */
    private final NodeGraph graph = new NodeGraph();
    private final Node<String> in = add("in");
    private final Node<String> mid = add("mid");
    private final Node<String> out = add("out");

    /**
     * The constructor body runs after all field initializers, so the three nodes exist before the
     * edges join them.
     */
    NodeGraphTest() {
        graph.addEdge(in, mid, new EdgeInfo("o", "i"));
        graph.addEdge(mid, out, new EdgeInfo("o", "i"));
        graph.addEdge(in, out, new EdgeInfo("o", "aux"));
    }

    private Node<String> add(String tag) {
        Node<String> node = new Node<>(tag);
        graph.addNode(node);
        return node;
    }

    private static List<String> tags(List<Node> nodes) {
        List<String> tags = new ArrayList<>();
        for (Node node : nodes) {
            tags.add(node.getTag());
        }
        return tags;
    }

    @Test
    void ordersDependenciesAndUniqueTags() {
        assertEquals(List.of("in", "mid", "out"), tags(graph.getNodesTopoSorted()));
        // The longest path in -> mid -> out has three nodes and two edges, and the depth asserted
        // is 3.
        assertEquals(3, graph.getMaxDepth());
        assertTrue(graph.isGraphDependant(in, out));
        assertFalse(graph.isGraphDependant(out, in));
        assertFalse(graph.isGraphDependantLimitDepth(mid, in, 0, 5));

        // Adding a second node tagged "mid" renames the newcomer to "mid_1", and a lookup by "mid"
        // still returns the first node.
        Node<String> twin = new Node<>("mid");
        graph.addNode(twin);
        assertEquals("mid_1", twin.getTag());
        assertSame(mid, graph.getNodeByTag("mid"));
    }

    @Test
    void dfsLogicOrderPutsNamedHeadsFirstAndTailLast() {
        NodeGraph g = new NodeGraph();
        Node<String> coeff = new Node<>("coeff#0@1");
        Node<String> ifmap = new Node<>("ifmap#0@1");
        Node<String> conv = new Node<>("conv");
        Node<String> ofmap = new Node<>("ofmap#0@1");
        Node<String> holder = new Node<>("holder");
        g.addEdge(coeff, conv, new EdgeInfo("o", "coeff"));
        g.addEdge(ifmap, conv, new EdgeInfo("o", "ifmap"));
        g.addEdge(conv, ofmap, new EdgeInfo("ofmap", "i"));
        g.addEdge(conv, holder, new EdgeInfo("ofmap", "i"));
        // With no head order or tail set, coeff comes before ifmap; once set, "ifmap" and "coeff"
        // pick heads by the tag before '#', and the "ofmap" tail moves ofmap#0@1 behind holder.
        assertEquals(List.of("coeff#0@1", "ifmap#0@1", "conv", "ofmap#0@1", "holder"), tags(g.getNodesDfsLogicSorted()));

        g.setOrderOfHeads(List.of("ifmap", "coeff"));
        g.setTail("ofmap");
        assertEquals(List.of("ifmap#0@1", "coeff#0@1", "conv", "holder", "ofmap#0@1"), tags(g.getNodesDfsLogicSorted()));
    }

    @Test
    void copiesShareNodesReplicasCopyThem() {
        // The copy holds the same Node objects but its own edges: removing mid from it leaves the
        // source graph with 3 nodes and 2 edges into out.
        NodeGraph copy = new NodeGraph(graph);
        copy.removeNode(mid);
        assertEquals(3, graph.nodes().size());
        assertEquals(2, graph.getInEdges(out).size());
        assertEquals(1, copy.getInEdges(out).size());
        assertSame(in, copy.getNodeByTag("in"));

        // A replica makes new nodes, and getOrigNode maps each source node to its new counterpart.
        NodeGraphReplica replica = new NodeGraphReplica(graph);
        assertNotSame(mid, replica.getOrigNode(mid));
        assertEquals(List.of(replica.getOrigNode(in)), replica.getAncestors(replica.getOrigNode(mid)));
    }

    @Test
    void replacerRewiresPortsAndRemovesPlaceHolders() {
        NodeGraph sg = new NodeGraph();
        Node<String> ph = new Node<>("ph");
        // A placeholder of type "PlaceHolderSb" with "hard" false is dropped from the result; the
        // port map then wires outer port "i" to ph's "in" and "o" to second's "w".
        ph.setNodeType("PlaceHolderSb");
        ph.setParamData("hard", false);
        Node<String> first = new Node<>("first");
        Node<String> second = new Node<>("mid");
        sg.addEdge(ph, first, new EdgeInfo("out", "x"));
        sg.addEdge(first, second, new EdgeInfo("y", "z"));
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put("i", new Tuple2<>(ph, "in"));
        portMap.put("o", new Tuple2<>(second, "w"));

        // exec returns a new graph and leaves graph untouched; the subgraph's own "mid" node takes
        // over the tag.
        NodeGraph result = NodeReplacer.exec(graph, mid, sg, portMap, true, true);

        assertSame(mid, graph.getNodeByTag("mid"));
        assertNull(result.getNodeByTag("ph"));
        assertSame(second, result.getNodeByTag("mid"));
        assertSame(in, result.getSrcConnectedToInPort(first, "x"));
        EdgeInfo toOut = result.getInEdgeByPortName(out, "i");
        assertSame(second, result.getSrcNode(toOut));
        assertEquals("w", toOut.getSrcPort());
    }

    @Test
    void shortCircuitAndSubGraphReplacerEditInPlace() {
        // Short-circuiting mid in place wires in straight to out's "i" port, so both of out's
        // inputs now come from in.
        NodeShortCircuit.execChangeInGraph(graph, mid);
        assertNull(graph.getNodeByTag("mid"));
        assertEquals(List.of(in, in), List.of(graph.getSrcConnectedToInPort(out, "aux"),
                graph.getSrcConnectedToInPort(out, "i")));

        NodeGraph sg = new NodeGraph();
        Node<String> fused = new Node<>("fused");
        sg.addNode(fused);
        // Each key is an existing edge into out, sent to a port of fused; out is removed, and in's
        // two edges now both lead to fused.
        Map<EdgeInfo, Tuple2<Node, String>> inMap = new LinkedHashMap<>();
        inMap.put(graph.getInEdgeByPortName(out, "i"), new Tuple2<>(fused, "a"));
        inMap.put(graph.getInEdgeByPortName(out, "aux"), new Tuple2<>(fused, "b"));
        new SubGraphReplacer().changeInGraph(graph, sg, inMap, new LinkedHashMap<>(), "");
        assertNull(graph.getNodeByTag("out"));
        assertEquals(2, graph.getOutEdges(in).size());
        assertEquals(List.of(fused), graph.getChildren(in));
    }
}
