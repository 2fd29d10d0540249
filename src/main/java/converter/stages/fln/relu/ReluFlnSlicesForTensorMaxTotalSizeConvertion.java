/*
 * Adapts the generic slice-and-concat conversion to ReLU nodes, with slicing parameters sized by a
 * tensor's maximum total size. exec records the input graph, runs the inherited replaceAll for the
 * ReluSb type name, and records and returns the result.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ReluSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ReluFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		
		NodeGraph outGraph = replaceAll(inGraph, ReluSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	/**
	 * This parameter choice is the only difference from ReluFlnSliceBigDimsConverter. Both
	 * converters return the same per-slice boxes.
	 */
	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
		return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
	}

	/**
	 * Each slice box is an independent ReluSb copy, so the map, dim, slice index and count do not
	 * change it. A non-ReluSb node fails the cast.
	 */
	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
			SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		ReluSb shapeBox = new ReluSb((ReluSb) origNode);
		return shapeBox;
	}

}
