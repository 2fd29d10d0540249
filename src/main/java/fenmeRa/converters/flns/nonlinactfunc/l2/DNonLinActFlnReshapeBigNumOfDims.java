/*
 * Specialises the generic add-reshape conversion for NonLinActFuncBox nodes. exec runs the
 * inherited replaceAll over boxes of that type between writeInGraph and writeOutGraph, and the
 * base class calls getDBoxAfterReshape to get the box placed after the reshape.
 */
package fenmeRa.converters.flns.nonlinactfunc.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DNonLinActFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1{
	
	public DNonLinActFlnReshapeBigNumOfDims() {		
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);		
		NodeGraph outGraph = replaceAll(inGraph, NonLinActFuncBox.class.getSimpleName());
		writeOutGraph(outGraph);	
		return outGraph;
	}


	@Override
	protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap,
			DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> UniteDim) {
		// The result is built from the original box alone; the input map and the united dims are
		// not read.
		NonLinActFuncBox nonLinActFuncBox = new NonLinActFuncBox( (NonLinActFuncBox)sizeConstrainShapeInterface);
		return nonLinActFuncBox;
	}

}
