/*
 * Runs the same CopySizeConstriansSb rewrite as the big-dims converter, but the cuts follow a
 * total tensor size budget. That budget comes from getMaxTotalSizeForSlice and is passed to
 * GenericSlicesAndConcatsForTensorMaxTotalSizeParams. Each piece is rebuilt as in that converter's
 * multi-dim branch. The lengths are updated to the piece's input, and padding stays only on the op
 * index, at the first and last pieces.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.Calc;
import dsp.common.SbData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class SliceFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {


    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        this.writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());

        this.writeOutGraph(outGraph);
        return outGraph;
    }

    public SliceFlnSlicesForTensorMaxTotalSizeConvertion() {
        super("SliceMaxTotalSizeConv");
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, getMaxTotalSizeForSlice(curNode));
    }

    protected void setSliceable(SizeConstrainShapeBox node) {
        //only the slice idx is sliceable, and none in the one dim case
        int sliceIdx = SliceDummyConvertion.getSliceIdx(
                node.getParamData("sliceOffset").getIntList(),
                node.getParamData("sliceInc").getIntList(),
                node.getParamData("sliceLength").getIntList(),
                node.getInPortData(0).getMant().getDimSizes());

        if (sliceIdx >= 0 && !node.getParamData("oneDFlag").getBoolean()) {
            node.setListOfSliceableDims(Arrays.asList(sliceIdx));
        } else {
            node.setListOfSliceableDims(Arrays.asList());
        }

    }

    /**
     * Padding makes the output larger than the input along the pad dim, so the input budget is
     * divided by that ratio. Example: in 10, out 20 gives MAX_TOTAL_SIZE/2. The ratio is rounded
     * up, so in 10, out 15 gives MAX_TOTAL_SIZE/2 too.
     */
    private int getMaxTotalSizeForSlice(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        CopySizeConstriansSb curNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();

        int padIdx = SliceFlnSliceAndConcatParams.getPadIdx(curNode);

        int sizeDiffInSliceAndPadIdx = 1;
        // With no padded dim the divisor stays 1 and the full MAX_TOTAL_SIZE is used.
        if (padIdx != -1) {
            sizeDiffInSliceAndPadIdx = Calc.divCeil(curNode.getOutPortData().getDimSizes(padIdx), curNode.getInPortData(0).getDimSizes(padIdx));
        }

        return GenericSliceAndConcatParams.MAX_TOTAL_SIZE / sizeDiffInSliceAndPadIdx;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface,
                                              int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();

        CopySizeConstriansSb newNode = new CopySizeConstriansSb(origNode);

        List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());


        // Unlike the big-dims converter there is no one-dim branch, so each piece gets only the
        // length update.
        SliceFlnSliceBigDimsConverter.updateLengthAfterSlice(newLength, origNode.getInPortData(0).getMant().getDimSizes(),
                ((SbData) sliceSbList.get(origNode.getInPortName()).getPortData(SliceSb.outPort)).getMant().getDimSizes());

        //setting the signal to be after the slice
        newNode.setParamData("sliceLength", newLength);

        //adding padding only to the op idx of the original sliceSb
        int opIdx = Math.max(SliceFlnSliceAndConcatParams.getPadIdx(origNode), SliceFlnSliceAndConcatParams.getSliceIdx(origNode));
        if (dim == opIdx) {
            SliceFlnSliceBigDimsConverter.setNewPadding(origNode, newNode, shapeBoxNum, totalNumOfShapboxs);
        }

        return newNode;
    }
}
