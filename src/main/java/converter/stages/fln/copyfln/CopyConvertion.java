/*
 * Replaces each CopySizeConstriansSb node with a single CopyZpSb node that carries the same
 * parameters, then reruns shape inference. exec wraps replaceAll with input and output debug
 * writes. replaceAll works on a copy of the given graph. replaceOne edits the graph it receives in
 * place and returns that same graph.
 */
package converter.stages.fln.copyfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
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

public class CopyConvertion extends ConverterStage {

    public CopyConvertion() {
        super("CopyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph graph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Copy Fln");

        NodeGraph outGraph = new NodeGraph(graph);
        // Tags are collected before the loop, so each lookup finds an original node; the cast
        // assumes every node of this type is a SizeConstrainShapeBox.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph,CopySizeConstriansSb.class.getSimpleName());
        for(int idx=0; idx<foundTags.size(); idx++) {
            SizeConstrainShapeBox curNode = (SizeConstrainShapeBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, SizeConstrainShapeBox origNode) {

        // Only input port 0 is read, and the copy node is built from its data.
        SbData ifmap = origNode.getInPortData(0);

        //Generate subgraph:
        NodeGraph sg = new NodeGraph();
        CopyZpSb copyZpSb = new CopyZpSb("copy", ifmap);
        // The output shape is computed only after the parameters and the memory-constraint index
        // are in place.
        copyZpSb.setParamData(origNode.getParams()); //setting the same indexes as the original copyCmd
        copyZpSb.setMemConstraintsIdx(1);
        copyZpSb.calcOutputShape();
        sg.addNode(copyZpSb);

        // add port map
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The port map links the original node's port names to the new node's ports, so
        // NodeReplacer can reconnect the original's edges to copyZpSb.
        portMap.put(origNode.getInPortName(0), new Tuple2<>(copyZpSb, copyZpSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(copyZpSb, copyZpSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // changeInGraph edits inGraph directly, which is why inGraph itself is returned.
        replaceNode.changeInGraph(inGraph,origNode,sg,portMap,true,true);
        return inGraph;
    }

}
