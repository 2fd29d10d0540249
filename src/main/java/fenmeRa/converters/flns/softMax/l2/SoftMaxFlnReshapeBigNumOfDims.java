/*
 * Runs the generic reshape conversion over every SoftMaxSb node, passing 2 to the base class as
 * the dim limit. For each node, getShapeBoxAfterReshape returns the SoftMaxSb that goes between
 * the added reshapes.
 */
package fenmeRa.converters.flns.softMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;
import converter.stages.sb.blocks.SoftMaxSb;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class SoftMaxFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {


	public SoftMaxFlnReshapeBigNumOfDims() {
		super("SoftMaxFlnReshapeBigNumOfDims");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph, SoftMaxSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	@Override
	protected int setMaxNumOfDims(SizeConstrainShapeInterface sizeConstrainShapeInterface) {
		// Returns the same limit of 2 for every node, whatever its shape.
		return 2;
	}

	@Override
	protected SizeConstrainShapeInterface getShapeBoxAfterReshape(
			Map<String, ReshapeSb> reshapeInputsMap,
			SizeConstrainShapeInterface sizeConstrainShapeInterface,
			List<Tuple2<Integer, Integer>> listOfUnitedDim){

		// The reshape map and united dim list are ignored; the result is a copy-constructed
		// SoftMaxSb.
		SoftMaxSb softMaxSb = new SoftMaxSb((SoftMaxSb) sizeConstrainShapeInterface);

		return softMaxSb;
	}


}
