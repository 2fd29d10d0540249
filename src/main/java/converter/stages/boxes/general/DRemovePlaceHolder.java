/*
 * Short-circuits every PlaceHolderBox that is not marked hard, then reruns descriptor inference
 * when any placeholder was found. exec dumps the input graph, runs replaceAll and dumps the
 * result.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;

import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class DRemovePlaceHolder extends ConverterStage {

    public DRemovePlaceHolder() {
        super("RemovePlaceHolder");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Removing PlaceHolder nodes");

        NodeGraph outGraph = inGraph;

        // 1. find all boxes of type this
        String typeToSearch = PlaceHolderBox.class.getSimpleName();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        // 2. for each found box: if not hard - replace it
        for (int idx = 0; idx < foundTags.size(); idx++) {
            PlaceHolderBox curNode = (PlaceHolderBox)outGraph.getNodeByTag(foundTags.get(idx));
            // Hard placeholders stay in the graph; only the others are removed.
            if (!curNode.isHard())
                outGraph = replaceOne(outGraph, curNode);
        }

        //3.1. inference if found some ph box
        NodeGraph infedGraph = outGraph;
        // The check counts found placeholders, not removed ones: if all were hard, inference still
        // runs; with none found the graph is returned unchanged.
        if (foundTags.size() > 0)
            infedGraph = InferenceBoxes.descInference(outGraph);

        return infedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, PlaceHolderBox phNode) {
        // Edits the given graph in place and returns the same object.
        NodeShortCircuit.execChangeInGraph(inGraph, phNode);
        return inGraph;
    }
}
