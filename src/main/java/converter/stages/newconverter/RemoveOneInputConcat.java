/*
 * Removes every ConcatBox that has exactly one input by short-circuiting it out of the graph, then
 * reruns descriptor inference. exec wraps replaceAll with logging and in/out graph writes.
 * replaceOne returns the graph it was given, so the short-circuits act on that single graph
 * object.
 */
package converter.stages.newconverter;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.ConcatBox;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class RemoveOneInputConcat extends ConverterStage  {
    public RemoveOneInputConcat() {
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
        NodeGraph outGraph = inGraph;
        String typeToSearch = ConcatBox.class.getSimpleName();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        for (int idx = 0; idx < foundTags.size(); idx++) {
            String curTag = foundTags.get(idx);
            // Tags are collected up front; this check skips any tag that is no longer in the
            // graph.
            if (outGraph.isNodeTagExist(curTag)) {
                ConcatBox curNode =  (ConcatBox)outGraph.getNodeByTag(curTag);
                if (curNode.getNofInputs() == 1) {
                    outGraph = replaceOne(outGraph, curNode);
                }
            }
        }

        // Inference runs even when no concat was removed.
        NodeGraph inferedGraph = InferenceBoxes.descInference(outGraph);

        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, ConcatBox concatNode) {
        NodeShortCircuit.execChangeInGraph(inGraph, concatNode);
        return inGraph;
    }


}
