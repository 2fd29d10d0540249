/*
 * Slices CopySizeConstriansSb blocks whose total size is too large, using
 * GenericSlicesAndConcatsForTensorMaxTotalSizeParams. The size budget is lowered according to how
 * much the padded dim grows. Each slice's block is rebuilt by PadFlnBigTensorUtils, as in the
 * other pad slicers.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.Calc;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class PadFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    protected void setSliceable(SizeConstrainShapeBox node) {
        // Sliceable dims come from PadDummyConvertion, given the padded dim and the SIMD index
        // shifted up by one.
        int padIdx = PadDummyConvertion.getPadIdx(node.getParamData("prePadAfter").getIntList(), node.getParamData("postPadAfter").getIntList());
        int simdIdx = node.getParamData("simdInIdx").getInt()+1;
        node.setListOfSliceableDims(PadDummyConvertion.getListOfSliceableDims(node.getInPortData(0).getMant(), padIdx, simdIdx));
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // The budget is computed per block, so blocks with different padding ratios get different
        // limits.
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, getMaxTotalSizeForSlice(curNode));
    }

    private int getMaxTotalSizeForSlice(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        CopySizeConstriansSb curNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();
        // An index of -1 leaves the divisor at 1, which keeps the full MAX_TOTAL_SIZE.
        int padIdx = PadDummyConvertion.getPadIdx(curNode.getParamData("postPadAfter").getIntList(), curNode.getParamData("prePadAfter").getIntList());
        int sizeDiffInSliceAndPadIdx = 1;
        if (padIdx != -1)
            sizeDiffInSliceAndPadIdx = Calc.divCeil(curNode.getOutPortData().getDimSizes(padIdx), curNode.getInPortData(0).getDimSizes(padIdx));
        return GenericSliceAndConcatParams.MAX_TOTAL_SIZE / sizeDiffInSliceAndPadIdx;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface,
                                              int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        CopySizeConstriansSb curNode = (CopySizeConstriansSb)sizeConstrainSliceInterface.getShapeBox();
        return PadFlnBigTensorUtils.getShapeBoxAfterSlices(sliceSbList, curNode, dim, shapeBoxNum, totalNumOfShapboxs);
    }

}
