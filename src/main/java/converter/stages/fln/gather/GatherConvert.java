/*
 * Lowers each node found by the GatherSb type name into a single Gather1DSb, passing on the same
 * data and index inputs and the original's numOfElems parameter as an int. replaceAll collects the
 * matching tags, replaces each node in place, and then runs shape inference once over the whole
 * graph.
 */
package converter.stages.fln.gather;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.Gather1DSb;
import converter.stages.sb.blocks.GatherSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class GatherConvert extends ConverterStage {
    public GatherConvert() {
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
        // Tags are collected up front, so the Gather1DSb nodes that replaceOne inserts are never
        // visited by this loop.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, GatherSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            GatherSb curNode = (GatherSb)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        // Shapes are inferred once, after all replacements, so every new Gather1DSb's output shape
        // is filled in together.
        outGraph = InferenceSb.shapeInference(outGraph);
        return outGraph;
    }
    public static NodeGraph replaceOne(final NodeGraph inGraph, final GatherSb origNode) {
        SbData ifmap = origNode.getInPortData(0);
        SbData indices = origNode.getInPortData(1);
        NodeGraph sg = new NodeGraph();
        // numOfElems is read from the original node's parameters as an int, so the new block
        // carries that value forward.
        Gather1DSb gather1DSb = new Gather1DSb("gather1DSb", ifmap, indices, origNode.getParamData("numOfElems").getInt());
        sg.addNode(gather1DSb);
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The literal names "inputSlice", "indicesSlice" and "output" must match the ports that
        // Gather1DSb declares for the external edges to reconnect.
        portMap.put(origNode.getInPortName(0), new Tuple2<>(gather1DSb, "inputSlice"));
        portMap.put(origNode.getInPortName(1), new Tuple2<>(gather1DSb, "indicesSlice"));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(gather1DSb, "output"));
        NodeReplacer replaceNode = new NodeReplacer();
        // Edits inGraph in place, so the caller's graph object is the one returned.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }
}
