/*
 * Splits SoftMaxSb nodes into slices along a dimension whose size is capped by a limit derived
 * from the input's channel-dimension size, using the generic slice-and-concat logic of the parent
 * class. exec writes out the input graph, runs replaceAll on nodes of the SoftMaxSb type name, and
 * writes out the result. The two protected overrides supply the slice bound and the node placed
 * for each slice.
 */
package fenmeRa.converters.flns.softMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SoftMaxSb;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class SoftMaxFlnSliceHWDimConverter extends GenericAddSlicesConvertion_1 {

	private final int l1VectorSize = 8192;

	private final int lutVectorSize = 16;

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph, SoftMaxSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;

	}

	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(
			SizeConstrainSliceInterface sizeConstrainSliceInterface) {

		SoftMaxSb curNode = (SoftMaxSb) sizeConstrainSliceInterface.getShapeBox();

		// The parameter is shifted up by one and capped at 2, so a parameter of 0 gives index 1,
		// and a parameter of 3 gives 4, which is clamped to 2.
		int chDimIdx = curNode.getParamData("channelDimIdx").getInt() + 1;
		if (chDimIdx > 2) {
			chDimIdx = 2;
		}

		int chDimSize = curNode.getInPortData(0).getDimSizes(chDimIdx);

		// Integer division that shrinks the bound as the channel size grows. For example,
		// chDimSize 16 gives (8192 - 32) / 41 = 8160 / 41 = 199. For non-negative sizes the
		// divisor is at least 9, so it never divides by zero.
		int hwMaxDimSize = (l1VectorSize - 2 * lutVectorSize) / (2 * chDimSize + 9);

		return new GenericSliceAndConcatParams(curNode, hwMaxDimSize, GenericSliceAndConcatParams.getMaxIncSizeDefualt());
	}

	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
			SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {

		// Every slice gets a fresh SoftMaxSb built from the original node. The slice map, dim and
		// slice indices are not used.
		SoftMaxSb softMaxSb = new SoftMaxSb((SoftMaxSb) origNode);
		return softMaxSb;
	}

}
