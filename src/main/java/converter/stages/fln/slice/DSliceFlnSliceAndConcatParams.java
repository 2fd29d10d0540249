package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;

import dsp.common.Calc;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DSliceFlnSliceAndConcatParams extends DGenericSliceAndConcatParams
{

    public DSliceFlnSliceAndConcatParams(DSizeConstrainSliceInterface origNode)
    {
        super(origNode);
    }

    /**
     * In this method we take init inner slices by using super method, and change it for our case
     */
    @Override
    protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(String inputName, List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims)
    {
        // In one-dimensional mode only dim 0 is ever split, and only when it exceeds the maximum.
        // Otherwise the map stays empty and nothing is sliced.
        CopySizeConstrainBox slice = (CopySizeConstrainBox) origNode;

        Map<Integer, List<SliceParams>> sliceIdxParamsList;
        if (slice.isOneDim())
        {
            sliceIdxParamsList = new HashMap<Integer, List<SliceParams>>();
            List<SliceParams> sliceIdxParam;

            // 0 is the preferred dim to slice
            int maxDimSize = maxDimSizePerDim.get(0);
            if (mainInputShape.get(0) > maxDimSize)
            {
                sliceIdxParam = getSliceParams1DStride(slice);
                sliceIdxParamsList.put(0, sliceIdxParam);
            }
        }
        else
        {
            sliceIdxParamsList = getMainInputSlicesParamsForMultipleDims(mainInputShape, padding, sliceableDims);
        }

        return sliceIdxParamsList;
    }

    /*
     * Remove, add slices for pad dim, also, if the sliceInc is negative the slices are invert order
     */
    protected Map<Integer, List<SliceParams>> getMainInputSlicesParamsForMultipleDims(List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims)
    {
        SizeConstrainBox originBox = (SizeConstrainBox) origNode;
        // use super method for slices
        Map<Integer, List<SliceParams>> sliceIdxParamsList = super.getMainInputSlicesParams("input0", mainInputShape, padding, sliceableDims);

        // calc the op idx in the slice (negative idx in case no op)
        int opIdx = Math.max(getSliceIdx(originBox), getPadIdx(originBox));

        // check if really we have the need of special pad slices:
        if (opIdx >= 0)
        {
            sliceIdxParamsList.remove((Integer) opIdx);
            sliceIdxParamsList.put(opIdx, getPadIdxSliceParams(mainInputShape, padding));
        }

        // Lists are copied before reversing, so the lists built by the super method are left
        // unchanged.
        Map<Integer, List<SliceParams>> newSliceParamMap = new LinkedHashMap<Integer, List<SliceParams>>();

        for (Map.Entry<Integer, List<SliceParams>> entry : sliceIdxParamsList.entrySet())
        {
            int sliceIdx = entry.getKey();
            List<Integer> incList = origNode.getParamData("sliceInc").getIntList();
            // With a negative increment, output order runs backwards through the input, so the
            // slices of that dim are emitted last-first.
            boolean reverseSlices = incList.get(sliceIdx) < 0;
            List<SliceParams> newSliceParamsList = new ArrayList<>(entry.getValue());
            if (reverseSlices)
            {
                Collections.reverse(newSliceParamsList);
            }
            newSliceParamMap.put(sliceIdx, newSliceParamsList);
        }

        return newSliceParamMap;
    }

    /**
     * Splits the pad dimension so any pre or post padding gets its own one-element slice at each
     * end. For example, dim 100, pads 1/1 and max 40 give [0,1], [1,32], [33,32], [65,34] and
     * [99,1].
     */
    protected List<SliceParams> getPadIdxSliceParams(List<Integer> mainInputShape, boolean padding)
    {
        List<SliceParams> sliceIdxParamsList = new ArrayList<SliceParams>();
        int maxDimsSize = getMaxDimSizeDefualt(padding).get(0);

        // calc the idx (in slice), that is used for pad
        SizeConstrainBox originBox = (SizeConstrainBox) origNode;
        int padIdx = Math.max(getPadIdx(originBox), getSliceIdx(origNode));

        // calc before and after with padding
        int paddingBefore = getPadBefore(originBox, padIdx);
        int paddingAfter = getPadAfter(originBox, padIdx);

        // calc total dim size with padding
        int totalOutPadDimSize = originBox.getInPortData(0).getShape().get(padIdx) + paddingBefore + paddingAfter;

        // check if we have special pad slices
        if (totalOutPadDimSize < maxDimsSize)
        {
            // If the padded size already fits, an empty list is returned and the dim is not split.
            return sliceIdxParamsList;
        }

        // calc number of pure slices (without padding slices)
        int offset = 0;
        if (paddingBefore != 0)
        {
            SliceParams sliceParamsSpecific = new SliceParams(0, 1, 1);
            offset = sliceParamsSpecific.len;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }

        int handledByPaddingSlices = ((paddingBefore != 0) ? 1 : 0) + ((paddingAfter != 0) ? 1 : 0);

        int numOfSlices = (int) Math.ceil((double) (mainInputShape.get(padIdx) - handledByPaddingSlices) / maxDimsSize);
        int sliceSize = Calc.trustedDiv(mainInputShape.get(padIdx) - handledByPaddingSlices, (int) numOfSlices);
        for (int i = 0; i < numOfSlices; ++i)
        {
            // strategy of creating the last slice: we can take what left or set all the last slices to be the same so they
            // will be handled by boxOptimizationAllDimsLiteralCopy
            if (i == numOfSlices - 1)
            {
                // The last slice absorbs the remainder of the integer division, so the slices
                // always cover the dim exactly.
                sliceSize = mainInputShape.get(padIdx) - handledByPaddingSlices - (numOfSlices - 1) * sliceSize;
            }
            SliceParams sliceParamsSpecific = new SliceParams(offset, 1, sliceSize);
            offset += sliceSize;
            sliceIdxParamsList.add(sliceParamsSpecific);
        }

        if (paddingAfter != 0)
        {
            SliceParams sliceParamsSpecific = new SliceParams(offset, 1, 1);
            sliceIdxParamsList.add(sliceParamsSpecific);
        }

        return sliceIdxParamsList;
    }

    /**
     * Returns the first dim with nonzero pre or post padding in the output, or -1 if there is
     * none. postPad must be at least as long as prePad.
     */
    protected static int getPadIdx(SizeConstrainBox origNode)
    {
        List<Integer> padBefore = origNode.getOutPortData().getLogicInfo().getPrePad();
        List<Integer> padAfter = origNode.getOutPortData().getLogicInfo().getPostPad();
        for (int i = 0; i < padBefore.size(); ++i)
        {
            if (padAfter.get(i) != 0 || padBefore.get(i) != 0)
            {
                return i;
            }
        }
        // no pad
        return -1;
    }

    /**
     * The order of the checks sets priority: a nonzero offset wins, then a non-unit increment,
     * then a short length. The index returned is therefore not necessarily the lowest sliced dim.
     */
    public static int getSliceIdx(DBox origNode)
    {
        List<Integer> sliceOffset = origNode.getParamData("sliceOffset").getIntList();
        List<Integer> sliceInc = origNode.getParamData("sliceInc").getIntList();
        List<Integer> sliceLength = origNode.getParamData("sliceLength").getIntList();
        List<Integer> inShape = ((DTensorDesc) origNode.getInPortsMap().values().iterator().next()).getShape();
        for (int i = 0; i < sliceOffset.size(); ++i)
        {
            int offset = sliceOffset.get(i);
            if (offset != 0)
            {
                return i;
            }
        }
        for (int i = 0; i < sliceInc.size(); ++i)
        {
            int inc = sliceInc.get(i);
            if (inc != 1)
            {
                return i;
            }
        }
        for (int i = 0; i < sliceLength.size(); ++i)
        {
            int len = sliceLength.get(i);
            if (len < inShape.get(i))
            {
                return i;
            }
        }
        // no slices
        return -1;
    }

    protected int getPadBefore(SizeConstrainBox origNode, int padIdx)
    {
        if (padIdx == -1)
        {
            return 0;
        }
        return origNode.getParamData("prePadAfter").getIntList().get(padIdx);
    }

    protected int getPadAfter(SizeConstrainBox origNode, int padIdx)
    {
        if (padIdx == -1)
        {
            return 0;
        }
        return origNode.getParamData("postPadAfter").getIntList().get(padIdx);
    }

    protected List<SliceParams> getSliceParams(CopySizeConstrainBox slice)
    {
        List<SliceParams> sliceParamsList = new ArrayList<>();

        // Dim 1 is the one split, and dim 0 is used as the SIMD width.
        int dimSize = slice.getInPortData(0).getShape().get(1);
        int simdSize = slice.getInPortData(0).getShape().get(0);

        // deal with edge vector:
        // let's assume weights fit 2 vector.
        // we can assume neighbours of offset/outputSize also fit their vectors
        // so, need to remove at least 1 simd size for each slice
        int sliceSize = maxDimSizePerDim.get(0) - simdSize;
        int numOfSlices = (int) Math.ceil((double) dimSize / sliceSize);
        for (int i = 0; i < numOfSlices; ++i)
        {
            int startFrom = i * sliceSize;
            // Each slice except the last overlaps the next by one element. For example, max 100,
            // SIMD 8 and dim 200 give [0,93], [92,93] and [184,16].
            int sliceLength = sliceSize + 1;
            if (i == numOfSlices - 1)
            {
                sliceLength = dimSize - (numOfSlices - 1) * sliceSize;
            }
            sliceParamsList.add(new SliceParams(startFrom, 1, sliceLength));
        }
        return sliceParamsList;
    }

    protected List<SliceParams> getSliceParams1DStride(CopySizeConstrainBox slice)
    {
        List<SliceParams> sliceParamsList = new ArrayList<>();

        int dimSize = slice.getInPort(0).getShape().get(0);

        int inVectorSize = slice.getInPort(0).getSimdSize();
        int outVectorSize = slice.getOutPortData().getSimdSize();

        int offset = slice.getParamData("sliceOffset").getIntList().get(0);
        int inc = slice.getParamData("sliceInc").getIntList().get(0);

        int maxSize = maxDimSizePerDim.get(0);

        // This is the number of output vectors that fit in one slice, rounded down by the cast.
        int numOfOutVec = (int) Math.floor(maxSize / ((double) offset + inc));

        boolean overlap = (offset - inc) >= 0;

        int sliceSize;

        // in case (offset - inc) is positive we should find the ceil in the calculation and have overlap between slices.
        // in opposite case, we don't need the ceil and overlap, but we might lost one simd size (in uniting dims) therefore we ceil it indirectly
        if (overlap)
        {
            // When offset >= inc, consecutive slices start sliceSize - 1 apart, so they share one
            // input vector. The slice count is computed with the same step.
            sliceSize = (int) Math.ceil((double) (offset + inc * (numOfOutVec * outVectorSize - 1) + 1) / inVectorSize);
        }
        else
        {
            // Adding inc - 1 before dividing rounds up in place of a ceil. For example, inc 2 with
            // 32 vectors of 8 elements and an input SIMD of 8 gives (510 + 2) / 8 = 64.
            sliceSize = (inc * (numOfOutVec * outVectorSize - 1) + 1 + (inc - 1)) / inVectorSize;
        }

        int numOfSlices = overlap ? (int) Math.ceil((double) dimSize / (sliceSize - 1)) : (int) Math.ceil((double) dimSize / sliceSize);

        for (int i = 0; i < numOfSlices; ++i)
        {
            int startFrom = overlap ? i * (sliceSize - 1) : i * sliceSize;
            int sliceLength = sliceSize;
            if (i == numOfSlices - 1)
            {
                sliceLength = overlap ? dimSize - (numOfSlices - 1) * (sliceSize - 1) : dimSize - (numOfSlices - 1) * sliceSize;
            }
            sliceParamsList.add(new SliceParams(startFrom, 1, sliceLength));
        }
        return sliceParamsList;
    }

}
