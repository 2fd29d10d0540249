/*
 * Per-process slicer for pad blocks. It hands the block type and false to
 * MultiProcessSliceConverter, and builds each slice's CopySizeConstriansSb through
 * PadFlnBigTensorUtils, the same helper the pad size-limit slicers use.
 */
package fenmeRa.converters.flns.pad;

import fenmeRa.converters.generic.MultiProcessSliceConverter;

import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

public class PadMultiProcessSliceConverter extends MultiProcessSliceConverter {
    public PadMultiProcessSliceConverter(String sbPerProcessType) {
        super(sbPerProcessType, false);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        CopySizeConstriansSb origNode = (CopySizeConstriansSb)sizeConstrainSliceInterface.getShapeBox();
        return PadFlnBigTensorUtils.getShapeBoxAfterSlices(sliceSbList, origNode, dim, shapeBoxNum, totalNumOfShapboxs);
    }
}
