/*
 * Splits each QReluQResSb into a QuantSb feeding a ReluQResSb, with the lut supplied through a
 * placeholder. replaceAll works directly on the input graph, collects the tags before editing,
 * calls replaceOne for each node and runs shape inference once afterwards.
 */
package converter.stages.sb.conv;

import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.lynx.QuantSb;
import converter.stages.sb.blocks.lynx.ReluQResSb;
import converter.stages.sb.blocks.lynx.ReluQSb;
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

public class QReluQSplitConvert {

	public static NodeGraph replaceAll(NodeGraph inGraph) {

		TestOptions.getInstance().logger.info("Replacing QReluQSb with QuantSb and QuantSb");

		NodeGraph outGraph = inGraph;
		// The tags are gathered before any replacement, so the list is not affected by the nodes
		// that replaceOne inserts.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, (new QReluQResSb("")).getNodeType());
		for (int idx = 0; idx < foundTags.size(); idx++) {
			QReluQResSb curNode = (QReluQResSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = QReluQSplitConvert.replaceOne(outGraph, curNode);
		}

		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
		return inferedGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, QReluQResSb origNode) {

		SbData ifmap = (SbData) origNode.getPortData(QReluQResSb.ifmapPort);
		SbData deltaQInfo = (SbData) origNode.getPortData(QReluQResSb.deltaQInfoPort);
		SbData lut = (SbData) origNode.getPortData(QReluQResSb.lutPort);

		// param data
		int convOutExp = origNode.getConvOutputExpParam();

		NodeGraph sg = new NodeGraph();

		// Takes ifmap, deltaQInfo, the conv output exponent and the nonlinearity from the original
		// node; the lut goes to the ReluQResSb side instead.
		QuantSb quantSb = new QuantSb("Quant", deltaQInfo, ifmap, convOutExp, origNode.getNonLinearParam());
		sg.addNode(quantSb);

		// Built from origNode itself, so its settings come from the node being replaced.
		ReluQResSb reluQResSb = new ReluQResSb("ReluQRes", origNode);
		sg.addNode(reluQResSb);
		sg.addEdge(quantSb, reluQResSb, new EdgeInfo(QuantSb.ofmapPort, ReluQSb.ifmapPort));

		PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
		sg.addNode(lutPh);
		sg.addEdge(lutPh, reluQResSb, new EdgeInfo(PlaceHolderSb.outPort, ReluQResSb.lutPort));

		// ifmap, deltaQInfo, ofmap, lut, res
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		// Both ifmap and deltaQInfo enter at quantSb, ofmap and res leave from reluQResSb, and the
		// lut enters at the placeholder's inPort.
		portMap.put(QReluQSb.ifmapPort, new Tuple2<Node, String>(quantSb, QuantSb.ifmapPort));
		portMap.put(QReluQSb.deltaQInfoPort, new Tuple2<Node, String>(quantSb, QuantSb.deltaQInfoPort));
		portMap.put(QReluQSb.ofmapPort, new Tuple2<Node, String>(reluQResSb, ReluQSb.ofmapPort));
		portMap.put(QReluQSb.lutPort, new Tuple2<Node, String>(lutPh, PlaceHolderSb.inPort));
		portMap.put(QReluQResSb.resPort, new Tuple2<Node, String>(reluQResSb, ReluQResSb.resPort));

		NodeReplacer replaceNode = new NodeReplacer();
		// Mutates inGraph in place, and the same instance is returned.
		replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

		return inGraph;
	}
}
