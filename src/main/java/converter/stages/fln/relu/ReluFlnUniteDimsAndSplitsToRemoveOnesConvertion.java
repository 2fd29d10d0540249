/*
 * Adapts the generic conversion that unites dimensions and adds splits to remove ones to ReLU
 * nodes. exec records the input graph, runs the inherited replaceAll for the ReluSb type name, and
 * records and returns the new graph.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.ReluSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

public class ReluFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		
		NodeGraph outGraph = replaceAll(inGraph, ReluSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	/**
	 * Builds a copy of the original ReluSb and ignores the united-dimension pairs. Passing any
	 * other box type throws ClassCastException.
	 */
	@Override
	protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface,
			List<Tuple2<Integer, Integer>> listOfUnitedDim) {
		ReluSb reluSb = new ReluSb((ReluSb) sizeConstrainShapeInterface);
		return reluSb;
	}

}
