/*
 * Expands every TopK1DBox node into a three-box chain: a promote-shift box, then a TopKBox with
 * the original k, then a box that concatenates the first SIMD element. replaceAll builds a new
 * graph from the input, collects the matching tags up front, and replaces the nodes one at a time.
 * It finishes with descriptor inference. replaceOne edits the graph it is given and returns that
 * same graph.
 */
package fenmeRa.converters.flns.topk.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.ConcatFirstSimdElementBox;
import dsp.etdmodel.newboxes.boxes.PromoteShiftBox;
import dsp.etdmodel.newboxes.boxes.TopK1DBox;
import dsp.etdmodel.newboxes.boxes.TopKBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DTopKConversion extends ConverterStage {

	public DTopKConversion() {
		super("TopKConversion");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of TopK Fln");
		// Edits are made on a graph constructed from inGraph rather than on the argument itself.
		NodeGraph outGraph = new NodeGraph(inGraph);

		// Tags are gathered before any replacement. Each node is then fetched by tag from the
		// current graph, because replaceOne mutates it. An empty list leaves the graph unchanged
		// apart from inference.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, TopK1DBox.class.getSimpleName());
		for (String foundTag : foundTags) {
			TopK1DBox curNode = (TopK1DBox) outGraph.getNodeByTag(foundTag);
			outGraph = replaceOne(outGraph, curNode);
		}

		// Inference runs once, after all replacements, so descriptors are recomputed across every
		// newly inserted box.
		NodeGraph inferedGraph = InferenceBoxes.descInference(outGraph);
		return inferedGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, TopK1DBox origNode) {
		DTensorDesc ifmap = origNode.getInPortData(0);
		@SuppressWarnings("unused")
		DTensorDesc ofmap = origNode.getOutPortData();
		// k is read from the original node's parameter and passed unchanged to the TopKBox.
		int kSize = origNode.getParamData(TopK1DBox.kSizeName).getInt();

		NodeGraph sg = new NodeGraph();

		PromoteShiftBox promoteShiftBox = new PromoteShiftBox("Promote8to16", ifmap, false, 0, 1);
		promoteShiftBox.setMemConstraintsIdx(1);
		sg.addNode(promoteShiftBox);

		// The TopK input descriptor is taken from the promote box's output port, so the chain's
		// descriptors are linked as the boxes are built.
		TopKBox topKBox = new TopKBox("TopK", (DTensorDesc) promoteShiftBox.getPortData(PromoteShiftBox.outPort), kSize);
		sg.addNode(topKBox);
		sg.addEdge(promoteShiftBox, topKBox, new EdgeInfo(PromoteShiftBox.outPort, TopKBox.inPort));

		ConcatFirstSimdElementBox concatFirstSimdElementBox = new ConcatFirstSimdElementBox("concatFirstElement",
				(DTensorDesc) topKBox.getPortData(TopKBox.outPort));
		sg.addNode(concatFirstSimdElementBox);
		sg.addEdge(topKBox, concatFirstSimdElementBox, new EdgeInfo(TopKBox.outPort, ConcatFirstSimdElementBox.inPort));

		// A LinkedHashMap keeps the port pairs in insertion order. The original input port maps to
		// the promote box's input, and the original output port maps to the concat box's output.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		portMap.put(origNode.getInPortName(0),
				new Tuple2<Node, String>(promoteShiftBox, PromoteShiftBox.inPort));
		portMap.put(origNode.getOutPortName(),
				new Tuple2<Node, String>(concatFirstSimdElementBox, ConcatFirstSimdElementBox.outPort));

		NodeReplacer replaceNode = new NodeReplacer();
		// The original node is spliced out and the subgraph is wired in according to portMap.
		// inGraph is changed in place.
		replaceNode.changeInGraph(inGraph, (Node) origNode, sg, portMap, true , true);
		return inGraph;
	}
}
