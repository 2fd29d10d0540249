/*
 * Spreads the nodes of one given type over the chip's processes. exec counts the nodes of that
 * type and derives the slice count per node from ChipSettings.NUM_OF_PROCESS. It runs the
 * inherited replaceAll only when that count exceeds one. The count is kept in a field so that
 * getSlicesAndConcatsParams, called during replaceAll, can read it.
 */
package fenmeRa.converters.generic;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.MultiProcessSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.chip.ChipSettings;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * Creates slices and concats so that the SBs of the per process type are spread over all the processes of the chip.
 *  
 *
 */
public class MultiProcessSliceConverter extends GenericAddSlicesConvertion_1 {
	protected String sbPerProcessType;
	protected int numOfRequiredSlices;
	
	
	public MultiProcessSliceConverter(String sbPerProcessType, boolean sliceAndConcatExp) {
		super("MultiProcessSliceConvert", sliceAndConcatExp);
		this.sbPerProcessType=sbPerProcessType;
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);

		List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, sbPerProcessType);
		int numOfSbPerProcessType = foundTags.size();
		// Integer division: with 8 processes and 3 nodes this gives 2 slices per node, while 8
		// nodes give 1, which skips slicing below.
		numOfRequiredSlices=ChipSettings.NUM_OF_PROCESS/numOfSbPerProcessType;
		
		NodeGraph outGraph = numOfRequiredSlices>1 ? replaceAll(inGraph, sbPerProcessType) : inGraph;

		writeOutGraph(outGraph);
		return outGraph;
	}
	
	
	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode){
		return new MultiProcessSliceAndConcatParams(curNode, numOfRequiredSlices);
	}
	
	
	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, converter.stages.sb.blocks.ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
		// Each box after the slices is a copy of the original node's shape box.
		ShapeBox newNode = origNode.getShapeBox().copy();
		return newNode;
	}
	
	}
