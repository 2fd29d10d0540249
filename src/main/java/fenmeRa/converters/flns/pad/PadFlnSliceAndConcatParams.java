/*
 * Slicing rules for a padded copy block. The padded dim counts its padding when deciding whether
 * it is too big, and it is cut into a one-element slice for each padded side plus inner slices.
 * Every other dim uses GenericSliceAndConcatParams. The pad helpers read the prePadAfter and
 * postPadAfter lists of the block's shape box.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.List;

public class PadFlnSliceAndConcatParams extends GenericSliceAndConcatParams {
    public PadFlnSliceAndConcatParams(SizeConstrainSliceInterface origNode) {
        super(origNode);
    }

    /**
     * Returns the first dim whose before or after pad is non-zero, or -1 if none is, so later
     * padded dims are ignored. Example: before [0,1,0] and after [0,0,3] give 1.
     */
    public static int getPadIdx(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();
        List<Integer> padBefore = origNode.getParamData("prePadAfter").getIntList();
        List<Integer> padAfter = origNode.getParamData("postPadAfter").getIntList();
        for (int i = 0; i < padBefore.size(); i++)
            if (padAfter.get(i) != 0 || padBefore.get(i) != 0)
                return i;
        return -1;
    }

    /**
     * An index of -1 yields 0, so callers can pass getPadIdx's result unchecked; getPadAfter does
     * the same.
     */
    protected static int getPadBefore(SizeConstrainShapeBox origNode, int padIdx) {
        if (padIdx == -1)
            return 0;
        return origNode.getParamData("prePadAfter").getIntList().get(padIdx);
    }

    protected static int getPadAfter(SizeConstrainShapeBox origNode, int padIdx) {
        if (padIdx == -1)
            return 0;
        return origNode.getParamData("postPadAfter").getIntList().get(padIdx);
    }


    @Override
    protected boolean sliceBigDimToSmallerCond(int dim, List<Integer> inShape) {
        // A single-entry limit list applies to every dim; otherwise the limit is looked up per
        // dim.
        int maxDimSize = maxDimSizePerDim.size() > 1 ? maxDimSizePerDim.get(dim) : maxDimSizePerDim.get(0);
        int currDim = inShape.get(dim);
        if (dim == getPadIdx((SizeConstrainShapeBox)origNode)) {
            int paddingBefore = getPadBefore((SizeConstrainShapeBox)origNode, dim);
            int paddingAfter = getPadAfter((SizeConstrainShapeBox)origNode, dim);
            // Example: an input size of 60 with pads 2 and 3 counts as 65, which exceeds a limit
            // of 64 and triggers slicing.
            currDim += paddingAfter + paddingBefore;
        }
        return currDim > maxDimSize;
    }


    @Override
    protected List<SliceParams> getSliceParams(int dimIdx, int dimSize, int numOfSlices, int sliceSize, boolean startSliceFromZero) {
        // the padding dim is sliced specially, every other dim uses the base implementation
        if (dimIdx == getPadIdx((SizeConstrainShapeBox)origNode))
            return getSliceParamsPadIdx((SizeConstrainShapeBox)origNode, dimIdx, dimSize);
        return super.getSliceParams(dimIdx, dimSize, numOfSlices, sliceSize, startSliceFromZero);
    }

    /**
     * Each inner slice is maxDimSize minus the input's dim-0 size, and the last one takes the
     * remainder. A one-element slice sits at offset 0 when padding precedes and another at the end
     * when padding follows. Example: dimSize 10, pads 2 and 3, limit 6 and dim-0 size 2 reserve
     * two edge elements, giving an inner size of 4 and ceil(8/4) = 2 inner slices. The result is
     * (0,1,1), (1,1,4), (5,1,4), (9,1,1).
     */
    protected List<SliceParams> getSliceParamsPadIdx(SizeConstrainShapeBox origNode, int dimIdx, int dimSize) {
        int paddingBefore = getPadBefore(origNode, dimIdx);
        int paddingAfter = getPadAfter(origNode, dimIdx);

        int maxDimSize = maxDimSizePerDim.size() > 1 ? maxDimSizePerDim.get(dimIdx) : maxDimSizePerDim.get(0);
        int simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);

        int offset = 0;
        List<SliceParams> sliceParamsList = new ArrayList<>();
        if (paddingBefore != 0) {
            sliceParamsList.add(new SliceParams(offset, 1, 1));
            offset += 1;
        }

        int handledByPaddingSlices = (paddingBefore != 0 ? 1 : 0) + ((paddingAfter != 0) ? 1 : 0);   // BeforePadSlice + AfterPadSlice
        int numOfSlices = (int)Math.ceil(((double)(dimSize - handledByPaddingSlices)) / (maxDimSize - simdSize));
        int sliceSize = maxDimSize - simdSize;
        for (int i=0; i<numOfSlices; i++) {
            int sliceLength;
            sliceLength = sliceSize;
            if (i == numOfSlices - 1)
                sliceLength = dimSize - handledByPaddingSlices - (numOfSlices-1)*sliceSize;

            sliceParamsList.add(new SliceParams(offset, 1, sliceLength));
            offset += sliceLength;
        }
        if (paddingAfter != 0) {
            sliceParamsList.add(new SliceParams(offset, 1, 1));
        }
        return sliceParamsList;
    }

}
