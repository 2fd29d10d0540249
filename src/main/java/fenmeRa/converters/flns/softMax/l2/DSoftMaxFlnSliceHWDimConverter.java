/*
 * Runs the generic slicing conversion over every SoftMaxBox node. The maximum dim size given to
 * the base class is derived from the channel dim size and two fixed vector sizes, and each slice
 * gets a new SoftMaxBox built from the original.
 */
package fenmeRa.converters.flns.softMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SoftMaxBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DSoftMaxFlnSliceHWDimConverter extends DGenericAddSlicesConvertion_1 {
	/**
	 * Together with lutVectorSize, this constant sets the budget in the hwMaxDimSize formula
	 * below.
	 */
	private final int l1VectorSize = 8192;
	private final int lutVectorSize = 16;
	public DSoftMaxFlnSliceHWDimConverter() {
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph, SoftMaxBox.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}

	@Override
	protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(
			DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
		SoftMaxBox curNode = (SoftMaxBox) sizeConstrainSliceInterface.getDBox();
		int chDimIdx = curNode.getParamData("channelDimIdx").getInt();
		// Any index above 1 reads dim 1 of the input shape instead.
		if(chDimIdx > 1) chDimIdx = 1;// clamp the dim index to 1
		final int chDimSize = (int) curNode.getInPortData(0).getShape().get(chDimIdx);
		// Integer division. Example: chDimSize 64 gives (8192 - 32) / (128 + 9) = 8160 / 137 = 59.
		// Any chDimSize above 4075 makes the divisor exceed 8160, which gives 0.
		final int hwMaxDimSize = (l1VectorSize - 2 * lutVectorSize) /  (2*chDimSize + 9);
		return new DGenericSliceAndConcatParams(curNode, hwMaxDimSize, DGenericSliceAndConcatParams.getMaxIncSizeDefualt());
	}

	@Override
	protected SoftMaxBox getDBoxAfterSlices(
			Map<String, DBox1In1Out> sliceSbList,
			DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum,
			int totalNumOfShapboxs) {

		// The slice map, dim and box counts are ignored; each slice gets a new SoftMaxBox copied
		// from the original with the false flag.
		SoftMaxBox softMaxBox = new SoftMaxBox((SoftMaxBox)origNode,false);

		return softMaxBox;
	}
}
