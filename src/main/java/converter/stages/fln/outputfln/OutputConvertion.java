/*
 * Hands every FlnSb node of a graph to NodeShortCircuit.exec, working on a new NodeGraph built
 * from the input. exec logs the input and output graphs around replaceAll, and replaceAll feeds
 * each returned graph into the next rewrite.
 */
package converter.stages.fln.outputfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;

import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class OutputConvertion extends ConverterStage {

    public OutputConvertion() {
        super("OutputConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = OutputConvertion.replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Output Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once up front; each node is then looked up by tag in the current
        // graph, since every rewrite returns a new graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = OutputConvertion.replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        return NodeShortCircuit.exec(inGraph, origNode);
    }
}
