/*
 * Slices NonLinActFuncBox nodes like the big-dims converter, but takes the slice parameters from
 * DGenericSlicesAndConcatsForTensorMaxTotalSizeParams. exec runs the inherited replaceAll between
 * writeInGraph and writeOutGraph, and the base class calls back the two hooks for the parameters
 * and for each slice's box.
 */
package fenmeRa.converters.flns.nonlinactfunc.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * No constructor is declared, so the base class's no-argument constructor runs and no stage name
 * is passed.
 */
public class DNonLinActFlnSlicesForTensorMaxTotalSizeConvertion  extends DGenericAddSlicesConvertion_1{
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);		
		NodeGraph outGraph = replaceAll(inGraph, NonLinActFuncBox.class.getSimpleName());
		writeOutGraph(outGraph);	
		return outGraph;
	}
	

	@Override
	protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
		return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
	}
	

	@Override
	protected NonLinActFuncBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		// Each slice gets a box built from the original only; dim, shapeBoxNum and the slice map
		// are not read.
		NonLinActFuncBox nlaf = new NonLinActFuncBox((NonLinActFuncBox)origNode);
		return nlaf;
	}
	

}
