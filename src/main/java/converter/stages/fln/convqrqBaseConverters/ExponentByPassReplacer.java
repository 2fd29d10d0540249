/*
 * Builds a new NodeGraph from the input, looks up StartSb nodes by type in it, runs shape
 * inference on it and returns it, so the caller receives a separate graph object with the shape
 * pass applied.
 */
package converter.stages.fln.convqrqBaseConverters;

import converter.stages.sb.blocks.StartSb;
import converter.stages.sb.general.InferenceSb;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ExponentByPassReplacer {
	
	public static NodeGraph replaceAll(NodeGraph inGraph)
	{	
		NodeGraph outGraph = new NodeGraph(inGraph);
		removeExp2ReluSlices(outGraph);
		return outGraph;
	}

	private static void removeExp2ReluSlices(NodeGraph outGraph) {
		FindNode.FindNodeByType(outGraph, new StartSb("").getNodeType());
		InferenceSb.shapeInference(outGraph);
		return ;
	}

	
}
