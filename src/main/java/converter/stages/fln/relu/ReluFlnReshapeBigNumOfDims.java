/*
 * Adapts the generic reshape-adding conversion to ReLU nodes. exec records the input graph, runs
 * the inherited replaceAll for the ReluSb type name, and records and returns the new graph.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.ReluSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class ReluFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		
		NodeGraph outGraph = replaceAll(inGraph, ReluSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	/**
	 * Builds a fresh copy of the given ReluSb and ignores both the reshape map and the
	 * united-dimension pairs. Any other box type makes the cast throw ClassCastException.
	 */
	@Override
	protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap,
			SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
		ReluSb reluSb = new ReluSb((ReluSb) sizeConstrainShapeInterface);
		return reluSb;
	}

}
