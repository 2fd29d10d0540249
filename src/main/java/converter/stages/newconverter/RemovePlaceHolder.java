/*
 * Short-circuits every PlaceHolderBox that is not marked hard, then reruns descriptor inference if
 * any placeholder was found. exec wraps replaceAll with in/out graph writes. replaceOne returns
 * the graph it was given, so the removals act on that single graph object.
 */
package converter.stages.newconverter;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class RemovePlaceHolder extends ConverterStage  {
    public RemovePlaceHolder() {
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
        String typeToSearch = PlaceHolderBox.class.getSimpleName();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        for (int idx = 0; idx < foundTags.size(); idx++) {
            PlaceHolderBox curNode =  (PlaceHolderBox) outGraph.getNodeByTag(foundTags.get(idx));
            // Hard placeholders stay in the graph.
            if (curNode.isHard()) {
                continue;
            }
            outGraph = replaceOne(outGraph, curNode);
        }

        NodeGraph inferedGraph = outGraph;

        // Inference is skipped only when there were no placeholders at all; it still runs when
        // every placeholder was hard.
        if (foundTags.size() > 0) {
            inferedGraph = InferenceBoxes.descInference(outGraph);
        }

        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, PlaceHolderBox phNode) {
        NodeShortCircuit.execChangeInGraph(inGraph, phNode);
        return inGraph;
    }


}
