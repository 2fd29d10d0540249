/*
 * Runs the inherited slice-and-concat rewrite on nodes of type MirrorPadBothSb, with the graph
 * written out before and after the rewrite. Each piece it creates after slicing is a copy built
 * from the original node through the MirrorPadBothSb copy constructor. The slice list, dimension
 * and piece index are ignored, and the cast means the node passed in must be a MirrorPadBothSb.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.MirrorPadBothSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ResizeBlFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		// The simple class name is the type key the inherited replaceAll receives to choose which
		// nodes to slice.
		NodeGraph outGraph = replaceAll(inGraph, MirrorPadBothSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;

	}

	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
		return new GenericSliceAndConcatParams(curNode);
	}

	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode,
			int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		MirrorPadBothSb newNode = new MirrorPadBothSb((MirrorPadBothSb) origNode);
		return newNode;
	}
}
