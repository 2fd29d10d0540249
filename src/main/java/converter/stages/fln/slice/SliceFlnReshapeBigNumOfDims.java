/*
 * Supplies the node-specific step for a generic reshape-adding pass over CopySizeConstriansSb
 * nodes. exec runs the inherited replaceAll on that node type, and the base class calls
 * getShapeBoxAfterReshape with the pairs of dims it unites. That method copies the node and
 * rewrites the slice and pad lists of the copy to match the united shape.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * Adds reshapes around CopySizeConstriansSb nodes that unite dims, and updates the
 * slice and pad params of the node to match the united shape.
 * United dims must not include the slice dim.
 */
public class SliceFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	/**
	 * Each pair is united in turn on the already-updated lists, so the indices of a later pair
	 * refer to the dims left by earlier unions. newOrigShape is kept only as the reference for the
	 * length check and is never stored on the node.
	 */
	@Override
	protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, 
			SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
		CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainShapeInterface;
		List<Integer> origShape = origNode.getInPortData(0).getMant().getDimSizes();
		
		CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) sizeConstrainShapeInterface);
		
		List<Integer> newSliceInc = new ArrayList<>(origNode.getParamData("sliceInc").getIntList());
		List<Integer> newSliceOffset = new ArrayList<>(origNode.getParamData("sliceOffset").getIntList());
		List<Integer> newSliceLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
		List<Integer> newPostPadAfterSlice = new ArrayList<>(origNode.getParamData("postPadAfter").getIntList());
		List<Integer> newPrePadAfterSlice = new ArrayList<>(origNode.getParamData("prePadAfter").getIntList());
		List<Integer> newOrigShape = new ArrayList<>(origShape);
		
		for (Tuple2<Integer, Integer> unitedDim : listOfUnitedDims) {
			int biggerDim = unitedDim.first > unitedDim.second ? unitedDim.first : unitedDim.second;
			// A dim is untouched by the slice when inc is 1, offset is 0 and length equals its
			// size. Example: shape [16,8,4] with length [16,8,2] lets pair (0,1) pass but fails
			// pair (1,2).
			boolean weTriedToUniteTheSliceIdx = newSliceInc.get(unitedDim.first) != 1 ||
					newSliceInc.get(unitedDim.second) != 1 || 
					newSliceOffset.get(unitedDim.first) != 0 ||
					newSliceOffset.get(unitedDim.second) != 0 ||
					!newSliceLength.get(unitedDim.first).equals(newOrigShape.get(unitedDim.first)) ||
					!newSliceLength.get(unitedDim.second).equals(newOrigShape.get(unitedDim.second));
			
			// This check runs only when Java assertions are enabled.
			assert !weTriedToUniteTheSliceIdx: "one of the united dims is the slice dim, which is not allowed";
			// The larger index of the pair is passed to uniteDimWithPrev, and the same call is
			// applied to all six lists so they stay aligned index for index.
			newSliceInc = Shape.uniteDimWithPrev(new Shape(newSliceInc), biggerDim).getDimSizes();
			newSliceOffset = Shape.uniteDimWithPrev(new Shape(newSliceOffset), biggerDim).getDimSizes();
			newSliceLength = Shape.uniteDimWithPrev(new Shape(newSliceLength), biggerDim).getDimSizes();
			newPostPadAfterSlice = Shape.uniteDimWithPrev(new Shape(newPostPadAfterSlice), biggerDim).getDimSizes();
			newPrePadAfterSlice = Shape.uniteDimWithPrev(new Shape(newPrePadAfterSlice), biggerDim).getDimSizes();
			newOrigShape = Shape.uniteDimWithPrev(new Shape(newOrigShape), biggerDim).getDimSizes();
		}
		
		// Only the copy receives the new params; origNode keeps its original lists.
		newNode.setParamData("sliceInc", newSliceInc);
		newNode.setParamData("sliceOffset", newSliceOffset);
		newNode.setParamData("sliceLength", newSliceLength);
		newNode.setParamData("postPadAfter", newPostPadAfterSlice);
		newNode.setParamData("prePadAfter", newPrePadAfterSlice);
		
		return newNode;
	}

	
}
