/*
 * Drops each ConcatSb node that has exactly one input port by passing it to NodeShortCircuit, then
 * reruns shape inference on the result. exec surrounds replaceAll with the stage's graph dumps
 * before and after. replaceAll and replaceOne are static, so other code can call them without a
 * stage instance.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;

import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class RemoveOneInputConcat extends ConverterStage {
    public RemoveOneInputConcat () {
        super("RemoveOneInputConcat");
    }

    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of RemoveOneInputConcat");
        this.writeInGraph(inGraph);
        NodeGraph outGraph = RemoveOneInputConcat.replaceAll (inGraph);
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll (NodeGraph inGraph) {
        NodeGraph outGraph = inGraph;
        String typeToSearch = ConcatSb.class.getSimpleName();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);
        for (int idx = 0; idx < foundTags.size(); idx++) {
            String curTag = foundTags.get(idx);
            // Tags are collected before any change is made, so a node removed by an earlier
            // replacement may no longer exist; such tags are skipped.
            if (outGraph.isNodeTagExist(curTag)) {
                ConcatSb curNode = (ConcatSb)outGraph.getNodeByTag(curTag);
                List<String> inPortNames = curNode.getInPortNames();
                if (inPortNames.size() == 1) {
                    outGraph = RemoveOneInputConcat.replaceOne (outGraph, curNode);
                }
            }
        }
        // Inference runs even when no concat node was removed.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    public static NodeGraph replaceOne (NodeGraph inGraph, ConcatSb concatNode) {
        // The same graph object comes back, so any change is made to it in place.
        NodeShortCircuit.execChangeInGraph(inGraph, concatNode);
        return inGraph;
    }

}
