/*
 * Lowers each node found by the GatherBox type name into a single Gather1DBox built from the same
 * data and index descriptors. replaceAll collects the matching tags, replaces each node in place
 * through replaceOne, and then runs descriptor inference once over the whole graph. Within the
 * gather pipeline this is the last stage that works on GatherBox nodes, so it sees them after the
 * reshape, slice and copy stages have run.
 */
package converter.stages.fln.gather;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.Gather1DBox;
import dsp.etdmodel.newboxes.boxes.GatherBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DGatherConvert extends ConverterStage {
    public DGatherConvert() {
        super("GatherConvert");
    }
    @Override
    public NodeGraph exec(final NodeGraph inGraph) {
        this.writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        this.writeOutGraph(outGraph);
        return outGraph;
    }
    public static NodeGraph replaceAll(final NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Gather");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are gathered before the loop, so nodes inserted during replacement are not searched
        // again.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, GatherBox.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            GatherBox curNode = (GatherBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        outGraph = InferenceBoxes.descInference(outGraph);
        return outGraph;
    }
    public static NodeGraph replaceOne(final NodeGraph inGraph, final GatherBox origNode) {
        DTensorDesc ifmap = origNode.getInPortData(0);
        DTensorDesc indices = origNode.getInPortData(1);
        NodeGraph sg = new NodeGraph();
        // The Gather1DBox takes over both descriptors unchanged; nothing from the original's
        // parameters is passed on.
        Gather1DBox gather1DSb = new Gather1DBox("gather1DSb", ifmap, indices);
        sg.addNode(gather1DSb);
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The literal port names "inputSlice" and "indicesSlice" must match the input ports that
        // Gather1DBox declares for the two external inputs to reconnect.
        portMap.put(origNode.getInPortName(0), new Tuple2<>(gather1DSb, "inputSlice"));
        portMap.put(origNode.getInPortName(1), new Tuple2<>(gather1DSb, "indicesSlice"));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(gather1DSb, gather1DSb.getOutPortName()));
        NodeReplacer replaceNode = new NodeReplacer();
        // The replacement edits inGraph in place, so the returned graph is the same object that
        // was passed in.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }
}
