/*
 * Removes every ConcatBox that has exactly one input port by short-circuiting it, then reruns
 * tensor descriptor inference over the whole graph. exec logs, dumps the input graph, runs
 * replaceAll and dumps the result.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.ConcatBox;

import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class DRemoveOneInputConcat extends ConverterStage {

    public DRemoveOneInputConcat() {
        super("RemoveOneInputConcat");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of RemoveOneInputConcat");
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        // The Goal of this method - removes concats with single input.

        NodeGraph outGraph = inGraph;

        // 1. find all boxes of type this
        String typeToSearch = ConcatBox.class.getSimpleName();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        // 2. for each found box: if only one input - replace it
        for (int idx = 0; idx < foundTags.size(); idx++) {
            String curTag = foundTags.get(idx);
            // Tags are collected up front, so each is checked to still be present before it is
            // fetched.
            if (outGraph.isNodeTagExist(curTag)) {
                ConcatBox curNode = (ConcatBox)outGraph.getNodeByTag(curTag);
                // Only concats whose input port map holds exactly one entry are removed; others
                // are left untouched.
                if (curNode.getInPortsMap().size() == 1)
                    outGraph = replaceOne(outGraph, curNode);
            }
        }

        // 3. infere new sizes
        NodeGraph infedGraph = InferenceBoxes.descInference(outGraph);
        return infedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, ConcatBox concatNode) {
        // Edits the given graph in place; the same object is returned.
        NodeShortCircuit.execChangeInGraph(inGraph, concatNode);
        return inGraph;
    }
}
