/*
 * Holds one converted FLN: its descriptor, a NodeGraph of TdBoxes and a map from wait tag to give
 * tags, all set once by the constructor. getTdBoxByTag asserts that the tag exists before it casts
 * the node. checkConnectivity asserts, node by node, that each declared in port has an incoming
 * edge. toJson builds one JSON tree of descriptor, nodes, edges and dependencies and passes it to
 * EtdModel.writeJson.
 */
package dsp.etdmodel.general;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dsp.common.TestOptions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * One converted FLN: its descriptor, its graph of TdBoxes and the dependencies between the boxes
 * (wait tag to give tags).
 */
public class FlnSingle {
    private final FlnSingleDesc flnSingleDesc;
    private final NodeGraph graph;
    private final Map<String, NodeDependencies> dependencyMap;

    public FlnSingle(FlnSingleDesc flnSingleDesc, NodeGraph graph, Map<String, NodeDependencies> dependencyMap) {
        this.flnSingleDesc = flnSingleDesc;
        this.graph = graph;
        this.dependencyMap = dependencyMap;
    }

    public NodeGraph getGraph() {
        return graph;
    }

    public TdBox getTdBoxByTag(String tag) {
        // The assertion comes first, so a missing tag is reported with the FLN id before the cast.
        TestOptions.getInstance().assertion(graph.isNodeTagExist(tag),
                "FLN " + flnSingleDesc.getFlnId() + " has no box with tag " + tag);
        return (TdBox) graph.getNodeByTag(tag);
    }

    /**
     * Asserts that an edge feeds every in port of every box.
     */
    public void checkConnectivity() {
        for (Node node : graph.nodes()) {
            // Destination ports of the node's in edges; a port fed by several edges counts once.
            Set<String> fedPorts = new HashSet<>();
            for (EdgeInfo edge : graph.getInEdges(node)) {
                fedPorts.add(edge.getDstPort());
            }
            // Only declared in ports are checked; an edge into a port the node does not declare
            // passes unnoticed.
            for (Object portName : node.getInPortsMap().keySet()) {
                TestOptions.getInstance().assertion(fedPorts.contains(portName),
                        "FLN " + flnSingleDesc.getFlnId() + ": in port " + portName + " of " + node + " is not connected");
            }
        }
    }

    /**
     * Writes the FLN file: the descriptor, every box with all the fields of its class, the edges
     * (source and destination tag and port) and the dependencies.
     */
    public void toJson(String filePath) {
        // Reuses EtdModel's pretty-printing Gson, so the FLN files have the same format as
        // etdModel.json.
        Gson gson = EtdModel.GSON;
        JsonObject root = new JsonObject();
        root.add("flnDesc", gson.toJsonTree(flnSingleDesc));
        JsonArray nodes = new JsonArray();
        for (Node node : graph.nodes()) {
            // Passing the runtime class makes Gson write the fields of the concrete box subclass,
            // not only those of the declared Node type.
            nodes.add(gson.toJsonTree(node, node.getClass()));
        }
        root.add("nodes", nodes);
        JsonArray edges = new JsonArray();
        for (EdgeInfo edge : graph.edges()) {
            JsonObject edgeJson = new JsonObject();
            // Edges hold only port names; the tags come from the graph's source and destination
            // nodes.
            edgeJson.addProperty("srcTag", graph.getSrcNode(edge).getTag());
            edgeJson.addProperty("srcPort", edge.getSrcPort());
            edgeJson.addProperty("dstTag", graph.getDstNode(edge).getTag());
            edgeJson.addProperty("dstPort", edge.getDstPort());
            edges.add(edgeJson);
        }
        root.add("edges", edges);
        JsonObject dependencies = new JsonObject();
        // A null map still yields an empty dependencies object, so the key is present in every
        // file.
        if (dependencyMap != null) {
            for (Map.Entry<String, NodeDependencies> entry : dependencyMap.entrySet()) {
                dependencies.add(entry.getKey(), gson.toJsonTree(entry.getValue().getDependencies()));
            }
        }
        root.add("dependencies", dependencies);
        EtdModel.writeJson(root, filePath);
    }
}
