/*
 * Adapts the generic slice-and-concat conversion to ReLU nodes using the plain
 * GenericSliceAndConcatParams. exec records the input graph, runs the inherited replaceAll for the
 * ReluSb type name, and records and returns the result.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ReluSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ReluFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		
		NodeGraph outGraph = replaceAll(inGraph, ReluSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	/**
	 * Splitting rules come from the generic parameter class. The max-total-size converter in this
	 * package differs from this one only in this choice.
	 */
	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
		return new GenericSliceAndConcatParams(curNode);
	}

	/**
	 * Every slice gets its own copy of the original ReluSb, whatever its dim, index or slice
	 * count. A non-ReluSb node makes the cast throw ClassCastException.
	 */
	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
			SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		ReluSb shapeBox = new ReluSb((ReluSb) origNode);
		return shapeBox;
	}

}
