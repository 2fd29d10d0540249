/*
 * Builds the DOT text of a graph in memory, a quoted node statement labelled with tag and type and
 * an edge statement labelled with its source and destination ports, then writes it as UTF-8 into a
 * file named after the graph; escape quotes every id and label so tags holding quotes or
 * backslashes still give valid DOT.
 */
package services.graph.vis;

import dsp.common.TestOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Writes a graph as a Graphviz DOT text file, for debugging.
 */
public class GraphVis {

    /**
     * Writes dir/name.dot: one line per node (tag and type) and per edge (its ports). A failure to
     * write is logged, not thrown.
     */
    public static void writeGraph(NodeGraph graph, String dir, String name) {
        StringBuilder dot = new StringBuilder("digraph \"").append(escape(name)).append("\" {\n");
        for (Node node : graph.nodes()) {
            dot.append("  \"").append(escape(node.getTag())).append("\" [label=\"")
                    .append(escape(node.getTag())).append("\\n").append(escape(node.getNodeType())).append("\"];\n");
        }
        for (EdgeInfo edge : graph.edges()) {
            dot.append("  \"").append(escape(graph.getSrcNode(edge).getTag())).append("\" -> \"")
                    .append(escape(graph.getDstNode(edge).getTag())).append("\" [label=\"")
                    .append(escape(edge.getSrcPort())).append(" -> ").append(escape(edge.getDstPort())).append("\"];\n");
        }
        dot.append("}\n");
        try {
            Path dirPath = Paths.get(dir);
            Files.createDirectories(dirPath);
            // Characters not allowed in file names are replaced by an underscore, e.g. name a/b
            // gives a_b.dot, while the digraph name inside the file keeps the original text.
            Path file = dirPath.resolve(name.replaceAll("[/\\\\:*?\"<>|]", "_") + ".dot");
            Files.write(file, dot.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            TestOptions.getInstance().logger.warn("GraphVis: can't write graph " + name + " to " + dir + ": " + e);
        }
    }

    private static String escape(String text) {
        // String.valueOf turns a null tag or type into the text null; backslashes are doubled
        // before quotes are escaped, so the backslash added before a quote is not doubled again.
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
