/*
 * Does the same replacement as the shape-box version, but on the box model. Each
 * CopySizeConstrainBox becomes one CopyZpBox, and descriptor inference runs once at the end.
 * replaceAll works on a copy of the graph, while replaceOne edits the graph it receives in place
 * and returns it.
 */
package converter.stages.fln.copyfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DCopyConvertion extends ConverterStage {

    public DCopyConvertion() {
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
        // Tags are collected before the loop, so every lookup hits an original node; the cast
        // assumes each such node is a SizeConstrainBox.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstrainBox.class.getSimpleName());
        for(int idx=0; idx<foundTags.size(); idx++) {
            SizeConstrainBox curNode = (SizeConstrainBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        // Descriptor inference runs once after all replacements, rather than after each node.
        NodeGraph inferedGraph = InferenceBoxes.descInference(outGraph);
        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, SizeConstrainBox origNode) {

        DTensorDesc ifmap = origNode.getInPortData(0);

        //Generate subgraph:
        NodeGraph sg = new NodeGraph();
        // Only the input descriptor is passed on; no parameters or memory index are copied to the
        // new box.
        CopyZpBox copyZpSb = new CopyZpBox("copy", ifmap);
        sg.addNode((Node) copyZpSb);

        // add port map
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The original port names map to the new box's ports, so its edges are reconnected to the
        // copy.
        portMap.put(origNode.getInPortName(0), new Tuple2<>(copyZpSb, copyZpSb.getInPortName()));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(copyZpSb, copyZpSb.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        // The casts let the box types be passed where NodeReplacer takes a Node, and the edit is
        // made directly in inGraph.
        replaceNode.changeInGraph(inGraph,(Node) origNode,sg,portMap,true,true);
        return inGraph;
    }

}
