/*
 * Specialises the generic add-slices conversion for NonLinActFuncBox nodes. exec runs the
 * inherited replaceAll over boxes of that type between writeInGraph and writeOutGraph. The base
 * class then calls back getSlicesAndConcatsParams for the slicing parameters and
 * getDBoxAfterSlices for the box built for each slice.
 */
package fenmeRa.converters.flns.nonlinactfunc.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DNonLinActFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1{
	
	public DNonLinActFlnSliceBigDimsConverter() {		
		super("NonLinActFlnSliceBigDimsConverter");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);		
		NodeGraph outGraph = replaceAll(inGraph, NonLinActFuncBox.class.getSimpleName());
		writeOutGraph(outGraph);	
		return outGraph;
	}
	
	
	@Override
	protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
		// Slicing follows the generic slice-and-concat parameters derived from the current node.
		return new DGenericSliceAndConcatParams(curNode);
	}


	@Override
	protected NonLinActFuncBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {		
		// The box does not depend on dim, shapeBoxNum or the slice map; each call builds a fresh
		// one from the original.
		return new NonLinActFuncBox((NonLinActFuncBox)origNode);
	}

}
