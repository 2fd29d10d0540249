/*
 * Splits oversized CopySizeConstriansSb boxes into slices and concatenations using the pad-aware
 * slice and concat parameters. Each slice piece gets its share of the original padding. exec runs
 * the generic replacement over every box of that type, between writing the input graph and the
 * output graph.
 */
package fenmeRa.converters.flns.transformPad;

import fenmeRa.converters.flns.pad.PadFlnSliceAndConcatParams;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class TransformPadBigTensorConvertion extends GenericAddSlicesConvertion_1{

	public TransformPadBigTensorConvertion() {

	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = null;
		outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
		return new PadFlnSliceAndConcatParams (curNode);
	}

	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
			SizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
		CopySizeConstriansSb origNode = 
				(CopySizeConstriansSb)sizeConstrainSliceInterface.getShapeBox();
		CopySizeConstriansSb newNode = TransformPadFlnBigTensorUtils.createSbAfterSlice(sliceSbList, origNode);
		/*set relevant pad and post if exist- note pad slices are only in one connected dim*/
		int padIdx = PadFlnSliceAndConcatParams.getPadIdx(newNode);
		// Pads lie in a single dim, so only pieces cut along that dim have their pad lists
		// rewritten. Other pieces keep what createSbAfterSlice gave them.
		if (dim == padIdx){
			// Both lists start as zeros of the original lengths, so inner pieces get no padding.
			// Piece 0 takes the original pre-pad, and the piece numbered totalNumOfShapeboxs takes
			// the post-pad. E.g. with pre [0,3,0] and post [0,2,0] on dim 1, piece 0 gets pre
			// [0,3,0] and post [0,0,0].
			List padBeforeList = new ArrayList(Collections.nCopies(origNode.getParamData("prePadAfter").getIntList().size(), 0));//init with zeros
			List padAfterList = new ArrayList(Collections.nCopies(origNode.getParamData("postPadAfter").getIntList().size(), 0));
			if (shapeBoxNum == 0)
				padBeforeList = new ArrayList(origNode.getParamData("prePadAfter").getIntList());	
			if (shapeBoxNum == (totalNumOfShapeboxs))
				padAfterList = new ArrayList(origNode.getParamData("postPadAfter").getIntList());	
			newNode.setParamData("prePadAfter", padBeforeList);
			newNode.setParamData("postPadAfter", padAfterList);
		}
		return newNode;
	}

	
}
