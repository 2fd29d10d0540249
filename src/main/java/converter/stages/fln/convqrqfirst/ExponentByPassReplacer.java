/*
 * Builds a new NodeGraph from the input, runs shape inference on it and returns that graph,
 * leaving the caller's graph object as the source of the copy.
 */
package converter.stages.fln.convqrqfirst;

import converter.stages.sb.general.InferenceSb;

import services.graph.basic.NodeGraph;

public class ExponentByPassReplacer {
	
	public static NodeGraph replaceAll(NodeGraph inGraph)
	{	
		NodeGraph outGraph = new NodeGraph(inGraph);
		removeExp2ReluSlices(outGraph);
		return outGraph;
	}

	private static void removeExp2ReluSlices(NodeGraph outGraph) {
		InferenceSb.shapeInference(outGraph);
		return ;
	}

	
}
