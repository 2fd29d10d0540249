/*
 * Puts a copy step in front of the data input of each node found by the GatherBox type name, so
 * that the gather reads a buffer placed in the L1_SDSPA memory bank. replaceAll walks the matching
 * tags and passes each node to replaceOne. replaceOne builds a small subgraph in which a CopyZpBox
 * feeds a fresh GatherBox, then splices it over the original through NodeReplacer. Descriptor
 * inference runs once, after every replacement.
 */
package converter.stages.fln.gather;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.GatherBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DGatherAddCopyConvert extends ConverterStage {
    public DGatherAddCopyConvert() {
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
        // The tag list is taken once, before any replacement, so the GatherBox that each
        // replaceOne adds is not visited again by this loop.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, GatherBox.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            GatherBox curNode = (GatherBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        // Runs only after the loop, so the descriptors downstream of each replaced gather are
        // recomputed from the new copy and gather nodes.
        outGraph = InferenceBoxes.descInference(outGraph);
        return outGraph;
    }
    public static NodeGraph replaceOne(final NodeGraph inGraph, final GatherBox origNode) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        DTensorDesc input = origNode.getInPortData(0);
        CopyZpBox inputCopyBox = new CopyZpBox("inputCopy", input);
        sg.addNode(inputCopyBox);
        // Pins the copy's output to L1_SDSPA; the gather reads it through the edge added below.
        inputCopyBox.setHardCoddedMemInfo(inputCopyBox.getOutPortName(), MemBankNames.L1_SDSPA);
        // The output's memory increments are set to the per-dimension distances of the copy's own
        // output shape, so the layout follows that shape rather than the original input's.
        inputCopyBox.getOutPort().getMemInfo().setMemInc(new Shape(inputCopyBox.getOutPort().getShape()).getDimDistances());
        sg.addNode(inputCopyBox);
        GatherBox gatherSb = new GatherBox(origNode);
        // The new gather's data input is rebound to the copy's output descriptor. calcOutDesc must
        // come after this so that the output is derived from the copied buffer.
        gatherSb.setInPort(gatherSb.getInPortName(),inputCopyBox.getOutPort());
        gatherSb.calcOutDesc();
        sg.addNode(gatherSb);
        sg.addEdge(inputCopyBox,gatherSb, new EdgeInfo(inputCopyBox.getOutPortName(),
                gatherSb.getInPortName(0)));
        // Maps each external port of the original gather to its endpoint in the subgraph. Outside
        // data enters the copy, indices go straight to the gather's second input, and the result
        // leaves from the gather.
        portMap.put(origNode.getInPortName(0), new Tuple2<>(inputCopyBox, inputCopyBox.getInPortName()));
        portMap.put(origNode.getInPortName(1), new Tuple2<>(gatherSb, gatherSb.getInPortName(1)));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(gatherSb, gatherSb.getOutPortName()));
        NodeReplacer replaceNode = new NodeReplacer();
        // changeInGraph edits inGraph itself, which is why the same graph object is returned.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }


}
