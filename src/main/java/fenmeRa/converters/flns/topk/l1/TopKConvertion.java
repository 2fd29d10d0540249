/*
 * Rewrites each TopK1DSb node into a chain of PromoteShiftSb, then TopKSb, then
 * ConcatFirtSimdElementSb, carrying over the original k and SIMD logic-size parameters. replaceAll
 * constructs a working graph from the input and gathers the matching tags first. It replaces the
 * nodes one by one, then runs shape inference over the result. replaceOne mutates the graph passed
 * to it and returns that same graph.
 */
package fenmeRa.converters.flns.topk.l1;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatFirtSimdElementSb;
import converter.stages.sb.blocks.PromoteShiftSb;
import converter.stages.sb.blocks.TopK1DSb;
import converter.stages.sb.blocks.TopKSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class TopKConvertion extends ConverterStage {

	public TopKConvertion() {
		super("TopKConvertion");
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
		NodeGraph outGraph = new NodeGraph(inGraph);

		// The tag list is fixed before the loop starts, so nodes inserted by replaceOne are not
		// matched again.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, TopK1DSb.class.getSimpleName());

		for (int idx = 0; idx < foundTags.size(); idx++) {
			TopK1DSb curNode = (TopK1DSb) outGraph.getNodeByTag(foundTags.get(idx));
			// The graph returned by replaceOne is reassigned, so the next lookup by tag sees all
			// earlier replacements.
			outGraph = replaceOne(outGraph, curNode);
		}

		// Shapes are inferred once, after every node has been expanded, so the new blocks get
		// consistent data.
		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);

		return inferedGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, TopK1DSb origNode) {
		SbData ifmap = origNode.getInPortData(0);
		int kSize = origNode.getKParam();
		// Both k and the SIMD logic size come from the original node and go unchanged to TopKSb.
		int simdInLogicSize = origNode.getSimdInLogicSizeParam();

		NodeGraph sg = new NodeGraph();

		PromoteShiftSb promoteShiftSb = new PromoteShiftSb("Promote8to16", ifmap, false, 1, 1, 1);
		sg.addNode(promoteShiftSb);

		// TopKSb's input data is read from the promote block's output port, linking the shapes as
		// the chain is built.
		TopKSb topKSb = new TopKSb("TopK", (SbData) promoteShiftSb.getPortData(PromoteShiftSb.outPort), kSize,
				simdInLogicSize);
		sg.addNode(topKSb);
		sg.addEdge(promoteShiftSb, topKSb, new EdgeInfo(PromoteShiftSb.outPort, TopKSb.inPort));

		ConcatFirtSimdElementSb concatFirstSimedElementSb = new ConcatFirtSimdElementSb("concatFirstElement",
				(SbData) topKSb.getPortData(TopKSb.outPort));
		sg.addNode(concatFirstSimedElementSb);
		sg.addEdge(topKSb, concatFirstSimedElementSb, new EdgeInfo(TopKSb.outPort, ConcatFirtSimdElementSb.inPort));

		// Insertion order is kept. The original input port is bound to the promote block's input,
		// and the original output port is bound to the concat block's output, so outside edges
		// reconnect to the chain's ends.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		portMap.put(origNode.getInPortName(0),
				new Tuple2<Node, String>(promoteShiftSb, PromoteShiftSb.inPort));
		portMap.put(origNode.getOutPortName(),
				new Tuple2<Node, String>(concatFirstSimedElementSb, ConcatFirtSimdElementSb.outPort));

		NodeReplacer replaceNode = new NodeReplacer();
		// The original node is replaced in inGraph itself, and the subgraph is attached through
		// portMap.
		replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true , true);
		return inGraph;
	}
}
