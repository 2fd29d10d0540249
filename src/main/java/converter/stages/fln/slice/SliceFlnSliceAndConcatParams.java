/*
 * Works out how the main input of a size-constrained copy node is cut into pieces, as a map from
 * dimension index to an ordered list of SliceParams (offset, step 1, length).
 * getMainInputSlicesParams takes one of two paths. A node flagged one-dim goes through
 * getSliceParams1DStride. Any other node takes the base-class split, replaces the entry for the op
 * index from getPadIdx and getSliceIdx with getPadIdxSliceParams, and reverses lists for dims with
 * a negative step. Limits come from the inherited maxDimSizePerDim and getMaxDimSizeDefualt.
 * origNode is cast to both CopySizeConstriansSb and SizeConstrainShapeBox, so it must be both.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SliceFlnSliceAndConcatParams extends GenericSliceAndConcatParams {


    public SliceFlnSliceAndConcatParams(SizeConstrainSliceInterface origNode) {
        super(origNode);
    }

    @Override
    protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims) {
        Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<>();

        //handle slice op in the case of one dim
        if (((CopySizeConstriansSb) origNode).isOneDim()) {
            // In the one-dim case dim 1 holds the vector count and only entry 0 of the limits is
            // read. An entry is added only when dim 1 exceeds the limit, so with limit 64 the
            // shape [8, 100] gets an entry at 1 and [8, 50] returns an empty map, meaning no cut.
            int maxDimSize = maxDimSizePerDim.get(0);
            if (mainInputShape.get(1) > maxDimSize) {
                CopySizeConstriansSb slice = (CopySizeConstriansSb) origNode;
                List<SliceParams> sliceIdxParam = getSliceParams1DStride(slice);
                sliceIdxParamsList.put(1, sliceIdxParam);
            }
            return sliceIdxParamsList;
        }

        return getMainInputSlicesParamsForMultipleDims(mainInputShape, padding, sliceableDims);
    }

    protected Map<Integer, List<SliceParams>> getMainInputSlicesParamsForMultipleDims(List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims) {
        SizeConstrainShapeBox originSb = (SizeConstrainShapeBox) origNode;
        Map<Integer, List<SliceParams>> sliceIdxParamsList = super.getMainInputSlicesParams(mainInputShape, padding, sliceableDims);

        // the op idx (slice or pad) gets its own slice params
        int opIdx = Math.max(getSliceIdx(originSb), getPadIdx(originSb));
        if (opIdx >= 0) {
            if (sliceIdxParamsList.containsKey(opIdx))
                sliceIdxParamsList.remove(opIdx);
            // The base entry for the op index is discarded in favour of the padding-aware list,
            // which may be empty when the padded size already fits.
            sliceIdxParamsList.put(opIdx, getPadIdxSliceParams(mainInputShape, padding));
        }

        // A LinkedHashMap keeps the order in which the entries are copied, and each list is copied
        // so reversing never touches the base-class lists.
        Map<Integer, List<SliceParams>> newSliceParamMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<SliceParams>> entry : sliceIdxParamsList.entrySet()) {
            int sliceIdx = entry.getKey();
            List<Integer> incList = ((CopySizeConstriansSb) origNode).getInc();
            // A negative step walks the input backwards, so the pieces are listed from the high
            // end down to match that order.
            boolean reverseSlices = incList.get(sliceIdx) < 0;
            List<SliceParams> newSliceParamsList = new ArrayList<>(entry.getValue());
            //if slice inc is negative we want to reverse the slices list
            if (reverseSlices) {
                Collections.reverse(newSliceParamsList);
            }
            newSliceParamMap.put(sliceIdx, newSliceParamsList);
        }

        return newSliceParamMap;
    }

    /**
     * Splits dim padIdx into pieces no longer than the first default limit, giving the first and
     * last element their own length-1 pieces when there is padding before or after.
     */
    protected List<SliceParams> getPadIdxSliceParams(List<Integer> mainInputShape, boolean padding) {

        List<SliceParams> sliceIdxParamsList = new ArrayList<>();
        int maxDimsSize = getMaxDimSizeDefualt(padding).get(0);

        SizeConstrainShapeBox originSb = (SizeConstrainShapeBox) origNode;

        int padIdx = Math.max(getPadIdx(originSb), getSliceIdx(origNode));
        int paddingBefore = getPadBefore(originSb, padIdx);
        int paddingAfter = getPadAfter(originSb, padIdx);
        // The decision uses the padded output size, input plus both pads, but the pieces below
        // split mainInputShape.
        int totalOutPadDimSize = originSb.getInPortData(0).getMant().getDimSizes(padIdx) + paddingBefore + paddingAfter;

        if (totalOutPadDimSize < maxDimsSize) {
            //we get here if the dim size is already smaller than maxDimSize
            return sliceIdxParamsList;
        }
        int offset = 0;
        if (paddingBefore != 0) {
            //special case for the first 0
            SliceParams sliceParamsSpecific = new SliceParams(0, 1, 1);
            offset = sliceParamsSpecific.len;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }


        //now we will get to the mainSliceParams - for dim Idx
        int handledByPaddingSlices = ((paddingBefore != 0) ? 1 : 0) + ((paddingAfter != 0) ? 1 : 0);
        // Example: size 10 with pads 1 and 1 and a limit of 4 leaves 8 for ceil(8/4)=2 pieces of
        // 4, giving (0,1,1), (1,1,4), (5,1,4), (9,1,1).
        int numOfSlices = (int) Math.ceil((double) (mainInputShape.get(padIdx) - handledByPaddingSlices) / maxDimsSize);
        int sliceSize = Calc.trustedDiv(mainInputShape.get(padIdx) - handledByPaddingSlices, numOfSlices);

        for (int i = 0; i < numOfSlices; i++) {
            //the last slice takes the remaining elements
            if (i == numOfSlices - 1) {
                // The last piece takes the remainder, so the lengths add up to the unpadded count
                // even when the split is uneven.
                sliceSize = mainInputShape.get(padIdx) - handledByPaddingSlices - (numOfSlices - 1) * sliceSize;
            }

            SliceParams sliceParamsSpecific = new SliceParams(offset, 1, sliceSize);
            offset += sliceSize;

            sliceIdxParamsList.add(sliceParamsSpecific);

        }

        if (paddingAfter != 0) {
            //special case for the last 0
            SliceParams sliceParamsSpecific = new SliceParams(offset, 1, 1);
            offset += sliceSize;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }


        return sliceIdxParamsList;
    }

    /**
     * Returns the first dim with a nonzero pre or post pad, or -1. It loops over the length of the
     * pre list and indexes the post list with the same i, so both lists need the same length.
     */
    protected static int getPadIdx(SizeConstrainShapeBox origNode) {
        List<Integer> padBefore = origNode.getParamData("prePadAfter").getIntList();
        List<Integer> padAfter = origNode.getParamData("postPadAfter").getIntList();

        for (int i = 0; i < padBefore.size(); i++) {
            if (padAfter.get(i) != 0 || padBefore.get(i) != 0) {
                return i;
            }
        }

        return -1;
    }

    public static int getSliceIdx(ShapeBox origNode) {
        List<Integer> sliceOffset = origNode.getParamData("sliceOffset").getIntList();
        List<Integer> sliceInc = origNode.getParamData("sliceInc").getIntList();
        List<Integer> sliceLength = origNode.getParamData("sliceLength").getIntList();
        // The reference shape comes from the first entry in the iteration order of the input ports
        // map.
        List<Integer> inShape = ((SbData) origNode.getInPortsMap().values().iterator().next()).getMant().getDimSizes();
        //we put here the following case in order:
        //offset !=0 takes the first priority (sliceIdx)
        //inc !=1 takes second priority (sliceIdx)
        //length < mantShape[i]
        for (int i = 0; i < sliceOffset.size(); i++) {
            int offset = sliceOffset.get(i);
            if (offset != 0) {
                return i;
            }
        }

        for (int i = 0; i < sliceInc.size(); i++) {
            int inc = sliceInc.get(i);
            if (inc != 1) {
                return i;
            }

        }

        for (int i = 0; i < sliceLength.size(); i++) {
            int len = sliceLength.get(i);
            if (len < inShape.get(i)) {
                return i;
            }
        }

        return -1;
    }


    protected int getPadBefore(SizeConstrainShapeBox origNode, int padIdx) {
        // The -1 guard lets callers pass the index from getPadIdx or getSliceIdx straight in and
        // get 0 padding.
        if (padIdx == -1) {
            return 0;
        } else {
            return origNode.getParamData("prePadAfter").getIntList().get(padIdx);
        }
    }

    protected int getPadAfter(SizeConstrainShapeBox origNode, int padIdx) {
        if (padIdx == -1) {
            return 0;
        } else {
            return origNode.getParamData("postPadAfter").getIntList().get(padIdx);
        }
    }

    protected List<SliceParams> getSliceParams(CopySizeConstriansSb slice) {
        List<SliceParams> sliceParamsList = new ArrayList<>();
        int dimSize = slice.getInPortData(0).getMant().getDimSizes(1);
        int simdSize = slice.getInPortData(0).getMant().getDimSizes(0);
        // Each piece but the last is one element longer than the stride, so neighbours overlap by
        // one. Example: limit 10, vector 4 and dim 20 give stride 6 and 4 pieces (0,1,7), (6,1,7),
        // (12,1,7), (18,1,2).
        int sliceSize = maxDimSizePerDim.get(0) - simdSize;

        int numOfSlices = (int) Math.ceil((double) dimSize / sliceSize);

        for (int i = 0; i < numOfSlices; i++) {
            int startFrom = i * sliceSize;
            int sliceLength = sliceSize + 1;
            //handle the first dim
            if (i == 0) {
                startFrom = 0;
                sliceLength = sliceSize + 1;
            }

            //handle the last dim
            if (i == numOfSlices - 1) {
                sliceLength = dimSize - (numOfSlices - 1) * sliceSize;
            }

            sliceParamsList.add(new SliceParams(startFrom, 1, sliceLength));

        }
        return sliceParamsList;
    }

    protected List<SliceParams> getSliceParams1DStride(CopySizeConstriansSb slice) {

        List<SliceParams> sliceParamsList = new ArrayList<>();
        int dimSize = slice.getInPortData(0).getMant().getDimSizes(1);
        int inVectorSize = slice.getInPortData(0).getMant().getDimSizes(0);
        int outVectorSize = slice.getOutPortData().getMant().getDimSizes(0);
        int offset = slice.getOffset().get(1);
        int inc = slice.getInc().get(1);
        int maxSize = maxDimSizePerDim.get(0);
        // Sizes here are in vectors along dim 1. numOfOutVec is how many output vectors fit the
        // limit per offset+step. Overlap holds when the offset is at least the step.
        int numOfOutVec = (int) Math.floor(maxSize / ((double) offset + inc));
        boolean overlap = (offset - inc >= 0);

        // Example with overlap: limit 16, offset 2, step 2, vectors of 8 and dim 100 give 4 output
        // vectors and sliceSize ceil(65/8)=9. That makes 13 pieces starting every 8 vectors, and
        // the last is (96,1,4).
        int sliceSize = overlap ? (int) Math.ceil((double) (offset + inc * (numOfOutVec * outVectorSize - 1) + 1) / inVectorSize) :
                (inc * (numOfOutVec * outVectorSize - 1) + 1 + (inc - 1)) / inVectorSize;
        int numOfSlices = overlap ? (int) Math.ceil((double) dimSize / (sliceSize - 1)) : (int) Math.ceil((double) dimSize / sliceSize);

        for (int i = 0; i < numOfSlices; i++) {
            // overlapping slices share one vector with the previous slice
            int startFrom = overlap ? i * (sliceSize - 1) : i * sliceSize;
            int sliceLength = sliceSize;
            //handle the last dimension
            if (i == numOfSlices - 1) {
                sliceLength = overlap ? dimSize - (numOfSlices - 1) * (sliceSize - 1) : dimSize - (numOfSlices - 1) * sliceSize;
            }

            sliceParamsList.add(new SliceParams(startFrom, 1, sliceLength));

        }
        return sliceParamsList;
    }


}
