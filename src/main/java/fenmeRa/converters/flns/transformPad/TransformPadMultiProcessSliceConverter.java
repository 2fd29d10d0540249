/*
 * Specializes the generic multi-process slicing for transform pad, with slice-and-concat turned
 * off, and builds the box after the slices with TransformPadFlnBigTensorUtils.
 */
package fenmeRa.converters.flns.transformPad;

import fenmeRa.converters.generic.MultiProcessSliceConverter;

import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

public class TransformPadMultiProcessSliceConverter extends MultiProcessSliceConverter {

	public TransformPadMultiProcessSliceConverter(String sbPerProcessType) {
		super(sbPerProcessType, false);
	}

	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
			SizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		// Only the slice map and the constrained node are passed on; dim and both shape box counts
		// are ignored.
		return TransformPadFlnBigTensorUtils.createSbAfterSlice(sliceSbList, sizeConstrainSliceInterface);
	}

}
