/*
 * Removes PlaceHolderSb nodes that are not marked hard by passing each one to NodeShortCircuit,
 * then reruns shape inference. exec surrounds replaceAll with the stage's in and out graph dumps.
 * replaceAll calls replaceOne once per soft placeholder, always on the same graph object.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.PlaceHolderSb;

import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class RemovePlaceHolder extends ConverterStage {
    public RemovePlaceHolder () {
        super ("RemovePlaceHolder");
    }

    public NodeGraph exec(NodeGraph inGraph) {
        this.writeInGraph(inGraph);
        NodeGraph outGraph = RemovePlaceHolder.replaceAll(inGraph);
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll (NodeGraph inGraph) {
        TestOptions testOptions = TestOptions.getInstance();
        testOptions.logger.info("Removing PlaceHolder nodes");
        NodeGraph outGraph = inGraph;
        String typeToSearch = PlaceHolderSb.class.getSimpleName();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        for (int idx = 0; idx < foundTags.size(); idx++) {
            PlaceHolderSb curNode = (PlaceHolderSb)outGraph.getNodeByTag(foundTags.get(idx));
            // Hard placeholders stay in the graph; only the others go to replaceOne.
            if (!curNode.isHard()) {
                outGraph = RemovePlaceHolder.replaceOne(outGraph, curNode);
            }
        }
        NodeGraph inferedGraph = outGraph;
        // Inference is skipped when no placeholder was found. It still runs when every placeholder
        // found was hard and nothing changed.
        if (foundTags.size() > 0) {
            inferedGraph = InferenceSb.shapeInference(outGraph);
        }
        return inferedGraph;
    }


    public static NodeGraph replaceOne (NodeGraph inGraph, PlaceHolderSb phNode) {
        NodeShortCircuit.execChangeInGraph(inGraph, phNode);
        return inGraph;
    }

}
