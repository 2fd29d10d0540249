/*
 * Splits a pad-and-copy node into several slices along its padded dimension when that dimension,
 * padding included, would reach a size limit, then rebuilds one node per slice.
 * getMainInputSlicesParams picks the slice boundaries from the first padded dimension that
 * getPadIdx finds. The base class then calls getShapeBoxAfterSlices once per slice. That method
 * keeps the leading padding only on slice 0 and the trailing padding only on the last slice, so
 * the padding is applied once across the whole set.
 */
package fenmeRa.converters.flns.transformPad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSpecificSlicesAndConcatsConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.Calc;
import dsp.common.SbData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.graph.basic.NodeGraph;

public class TransformPadFLnSliceBigPadDimConverterSpecific extends GenericAddSpecificSlicesAndConcatsConvertion {
    /**
     * @param inGraph the input graph to be converted
     * @return the converted graph
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // Only nodes whose type name matches CopySizeConstriansSb are handed to replaceAll; every
        // other node passes through as it is.
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Returns the first dimension where either pad list is nonzero, or -1 when nothing is padded.
     * The loop runs over the length of the pre-pad list and expects the post-pad list to be at
     * least that long.
     */
    protected int getPadIdx(SizeConstrainShapeBox origNode){
        List<Integer> padBefore = origNode.getParamData("prePadAfter").getIntList();
        List<Integer> padAfter = origNode.getParamData("postPadAfter").getIntList();
        for (int i = 0; i < padBefore.size(); i++){
            if (padAfter.get(i) != 0 || padBefore.get(i) != 0 ){
                return i;
            }
        }
        return -1;
    }

    /**
     * A padIdx of -1 means no padding, so the amount is 0 and the list is never indexed.
     */
    protected int getPadBefore(SizeConstrainShapeBox origNode, int padIdx) {
        if (padIdx == -1)
            return 0;
        return origNode.getParamData("prePadAfter").getIntList().get(padIdx);
    }

    protected int getPadAfter(SizeConstrainShapeBox origNode, int padIdx) {
        if (padIdx == -1)
            return 0;
        return origNode.getParamData("postPadAfter").getIntList().get(padIdx);
    }

    @Override
    protected SizeConstrainShapeBox getShapeBoxAfterSlices(List<SliceSb> sliceSbList, SizeConstrainShapeBox origNode, int sliceNum, int totalNumOfSlices) {
        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) origNode);
        // Middle slices get all-zero pad lists of the original length, so they only copy their
        // input.
        List padBeforeList = new ArrayList<>(Collections.nCopies(origNode.getParamData("prePadAfter").getIntList().size(), 0));
        List padAfterList= new ArrayList<>(Collections.nCopies(origNode.getParamData("postPadAfter").getIntList().size(), 0));
        if (sliceNum == 0) {
            padBeforeList = new ArrayList<>(origNode.getParamData("prePadAfter").getIntList());
        }
        if (sliceNum == totalNumOfSlices - 1) {
            padAfterList = new ArrayList<>(origNode.getParamData("postPadAfter").getIntList());
        }
        newNode.setParamData("prePadAfter", padBeforeList);
        newNode.setParamData("postPadAfter", padAfterList);
        // Each slice output is bound to the input port at the same position as the slice in
        // sliceSbList, so the list order decides which port gets which data.
        int inPortIdx = 0;
        for (SliceSb sliceSb: sliceSbList){
            newNode.setInPort(newNode.getInPortName(inPortIdx), (SbData) sliceSb.getPortData(SliceSb.outPort));
            inPortIdx++;
        }
        // The slice parameters are reset and the output shape is recomputed after the pads and
        // inputs are replaced, so the shape reflects the new values.
        newNode.fixToNoSlice();
        newNode.calcOutputShape();
        return newNode;
    }
    @Override
    protected List<SliceParamsSpecific> getMainInputSlicesParams(SizeConstrainShapeBox origNode, List<Integer> mainInputShape, List<Integer> sliceableDims) {
        List<SliceParamsSpecific> sliceIdxParamsList = new ArrayList<>();
        // The limit is 4095 when getPadding() is true and 32767 otherwise.
        int maxDimsSize = origNode.getPadding() ? (1 << 12) - 1 : (1 << 15) - 1;
        int padIdx = getPadIdx(origNode);
        // An empty list means no slicing: there is no padded dimension here, or (below) the padded
        // size is still under the limit.
        if (padIdx == -1){
            return sliceIdxParamsList;
        }
        int paddingBefore = getPadBefore(origNode, padIdx);
        int paddingAfter = getPadAfter(origNode, padIdx);
        // Example: an input dim of 10000 with pre 2 and post 3 gives 10005. That is under 32767,
        // so nothing is sliced, but with the 4095 limit the node is split.
        int totalOutPadDimSize = origNode.getInPortData(0).getMant().getDimSizes(padIdx) + paddingBefore + paddingAfter;
        if (totalOutPadDimSize < maxDimsSize){
            return sliceIdxParamsList;
        }

        int offset = 0;
        // since the padding slices will get the padding dim size to 1 I should take into account the original total padding dims size
        if (paddingBefore != 0) {
            SliceParamsSpecific sliceParamsSpecific = new SliceParamsSpecific(padIdx, 0, 1, 1);
            offset = sliceParamsSpecific.length;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }

        // Elements given to the one-element edge slices are left out of the middle range: 0, 1 or
        // 2 of them.
        int handledByPaddingSlices = (paddingBefore != 0 ? 1 : 0) + (paddingAfter != 0 ? 1 : 0);
        // Continuing the example: (10000 - 2) / 4095 rounds up to 3 middle slices.
        int numOfSlices = (int) Math.ceil((double) (mainInputShape.get(padIdx) - handledByPaddingSlices) / maxDimsSize);
        int sliceSize = Calc.trustedDiv(mainInputShape.get(padIdx) - handledByPaddingSlices, numOfSlices);

        for (int i = 0; i < numOfSlices; i++) {
            // The last middle slice absorbs the remainder of the division. If the quotient is
            // 3332, it gets 9998 - 2*3332 = 3334, and the middle slices end at the input's last
            // element minus one when there is post padding.
            if (i == numOfSlices - 1) {
                sliceSize = mainInputShape.get(padIdx) - handledByPaddingSlices - (numOfSlices - 1) * sliceSize;
            }
            SliceParamsSpecific sliceParamsSpecific = new SliceParamsSpecific(padIdx, offset, 1, sliceSize);
            offset += sliceSize;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }

        // The closing one-element slice starts where the middle slices stopped and carries the
        // padding after.
        if (paddingAfter != 0) {
            SliceParamsSpecific sliceParamsSpecific = new SliceParamsSpecific(padIdx, offset, 1, 1);
            offset += sliceSize;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }
        return sliceIdxParamsList;
    }
}
