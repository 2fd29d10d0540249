/*
 * Slices CopySizeConstriansSb blocks whose dims are too big, between dumps of the input and output
 * graph. Where to cut comes from PadFlnSliceAndConcatParams, so the padded dim is measured with
 * its padding and cut with separate edge slices. Each resulting slice's block is built by
 * PadFlnBigTensorUtils, which the other pad slicers share.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class PadFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new PadFlnSliceAndConcatParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface,
                                              int dim, int idx, int totalNumOfShapboxs) {
        CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();
        return PadFlnBigTensorUtils.getShapeBoxAfterSlices(sliceSbList, origNode, dim, idx, totalNumOfShapboxs);
    }

}
