/*
 * Runs the generic reshape conversion over every SoftMaxBox node, wrapped in writeInGraph and
 * writeOutGraph. The base class places the reshapes and calls getDBoxAfterReshape to get the box
 * that goes between them.
 */
package fenmeRa.converters.flns.softMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.SoftMaxBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DSoftMaxFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {


	public DSoftMaxFlnReshapeBigNumOfDims() {
		super("SoftMaxFlnReshapeBigNumOfDims");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph, SoftMaxBox.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	@Override
	protected DSizeConstrainShapeInterface getDBoxAfterReshape(
			Map<String, DBox1In1Out> reshapeInputsMap,
			DSizeConstrainShapeInterface sizeConstrainShapeInterface,
			Tuple2<Integer, Integer> UniteDim) {
	
		// The reshape map and UniteDim arguments are ignored; the replacement is a new SoftMaxBox
		// built from the existing one with the false flag.
		SoftMaxBox softMaxSb = new SoftMaxBox((SoftMaxBox) sizeConstrainShapeInterface,false);
		
		return softMaxSb;
	}

}
