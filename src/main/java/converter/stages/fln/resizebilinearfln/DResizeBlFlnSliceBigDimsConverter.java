/*
 * Slices MirrorPadBothBox nodes by running the inherited replaceAll for that node type alone, with
 * a graph write before and after. Slice and concat parameters are built generically from each
 * node. Every resulting piece is then given a new MirrorPadBothBox built from the original node.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.MirrorPadBothBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DResizeBlFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {

	public DResizeBlFlnSliceBigDimsConverter() {
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);

		NodeGraph outGraph = replaceAll(inGraph, MirrorPadBothBox.class.getSimpleName());

		writeOutGraph(outGraph);

		return outGraph;
	}

	@Override
	protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
		return new DGenericSliceAndConcatParams(curNode);
	}

	@Override
	protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		MirrorPadBothBox curNode = (MirrorPadBothBox)origNode;

		// The copy constructor receives only the original node; sliceSbList, dim and the box
		// counts are not used, so every piece gets the same settings regardless of its position.
		MirrorPadBothBox newNode = new MirrorPadBothBox(curNode);

		return newNode;
	}
	
}
