/*
 * Replaces the per-dimension rules with a cap on the total element count of the main shape. Slices
 * are taken from the largest sliceable dimension until the product of a working copy of the shape
 * is at most maxTotalSize. The working shape is updated after each cut so the next pass sees the
 * reduced size, and at most one pass runs per sliceable dimension. Port entries and concats still
 * come from the parent constructor.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import dsp.common.Calc;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DGenericSlicesAndConcatsForTensorMaxTotalSizeParams extends DGenericSliceAndConcatParams{

    public DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        super(sizeConstrainSliceInterface);
    }

    public DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface,
                                                               Integer numOfRequiredSlices) {
        super(sizeConstrainSliceInterface, numOfRequiredSlices);
    }
    public DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface,
                                                               int maxTotalSize) {
        super(sizeConstrainSliceInterface, maxTotalSize);
    }

    /**
     * Masks non-sliceable dims with -1 before taking the maximum, so the result is the largest
     * sliceable dim; on ties, indexOf returns the lowest index.
     */
    protected Tuple2<Integer, Integer> getMaxDimAllowedForSlice(List<Integer> mainInputShape, List<Integer> sliceableDims) {
        List<Integer> tempInputList = new ArrayList<>(mainInputShape);
        for(int i=0;i<tempInputList.size();i++) {
            if(!sliceableDims.contains(i)) {
                tempInputList.set(i, -1);
            }
        }
        int largestDimSize = Collections.max(tempInputList.subList(0, tempInputList.size()));
        int largestDimIdx = tempInputList.indexOf(largestDimSize);
        return new Tuple2(largestDimIdx, largestDimSize);
    }

    @Override
    protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(String mainInputName, List<Integer> mainInputShape
            , boolean padding, List<Integer> sliceableDims) {
        Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<>();
        int nofSliceableDims = sizeConstrain.getListOfSliceableDims().size();
        List<Integer> slicedInputShape = new ArrayList<>(mainInputShape);
        // find dim to slice based on max
        int cnt = 0;
        for(int totalSize = Calc.vecProduct(slicedInputShape); cnt < nofSliceableDims && (totalSize > maxTotalSize);
                totalSize = Calc.vecProduct(slicedInputShape), cnt++) {
            Tuple2<Integer, Integer> largestDimIdxAndSize = getMaxDimAllowedForSlice(slicedInputShape, sliceableDims);
            int largestDimIdx = largestDimIdxAndSize.first;
            int largestDimSize = largestDimIdxAndSize.second;
            // A largest dim of 1 means nothing left can shrink the total.
            if(largestDimSize == 1) {
                break;
            }
            // fixedSize is the product of the other dims. Shape [8, 1000] with cap 2000 gives
            // fixedSize 8, sliceSize 250 and 4 slices, and the working shape [8, 250] ends the
            // loop.
            int fixedSize = totalSize/largestDimSize;
            int sliceSize = (int) maxTotalSize/fixedSize;
            // When the other dims alone exceed the cap, the dim is cut into ones and the loop
            // moves on to the next largest.
            sliceSize = sliceSize == 0 ? 1 : sliceSize;
            int numOfSlices = (int) Math.ceil((double)largestDimSize/sliceSize);
            List<SliceParams> sliceIdxParam = getSliceParams(largestDimIdx, largestDimSize, numOfSlices, sliceSize, false);
            sliceIdxParamsList.put(largestDimIdx, sliceIdxParam);
            slicedInputShape.set(largestDimIdx, sliceSize);
        }

        return sliceIdxParamsList;
    }
}
