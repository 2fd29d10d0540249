/*
 * Splits the main shape to spread work over processes, spending numOfRequiredSlices as a budget
 * instead of checking size limits. Each pass takes the largest remaining sliceable dim, gives it
 * as many slices as the budget and its length allow, subtracts that count from the budget, and
 * drops the dim from later passes. The loop stops when the budget is spent or a dim can take at
 * most one slice.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMultiProcessSliceAndConcatParams extends DGenericSlicesAndConcatsForTensorMaxTotalSizeParams {
    

    public DMultiProcessSliceAndConcatParams(DSizeConstrainSliceInterface origNode,
                                               Integer numOfRequiredSlices) {
        super(origNode, numOfRequiredSlices);
    }

    /**
     * Returns min(budget, dimSize) for a positive dimSize and 0 otherwise, and lowers the shared
     * budget field by that amount; budget 8 and dim 3 give 3 and leave 5.
     */
    private int findMaxNumOfSliceForDim(int dimSize) {
        int currNumOfRequiredSlices  = numOfRequiredSlices;
        int maxNumOfSlice = 0;
        while(currNumOfRequiredSlices > 0) {
            if(dimSize/currNumOfRequiredSlices > 0) {
                maxNumOfSlice = currNumOfRequiredSlices;
                break;
            } else {
                currNumOfRequiredSlices--;
            }
        }
        numOfRequiredSlices -= maxNumOfSlice;
        return maxNumOfSlice;
    }

    @Override
    protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(String mainInputName,
                                                                       List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims)  {
        Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<>();
        if (sizeConstrain.getListOfSliceableDims().size() == 0) {
            return sliceIdxParamsList;
        }
        List<Integer> currSliceableDims =  new ArrayList<>(sliceableDims);
        while(numOfRequiredSlices > 0) {
            Tuple2<Integer, Integer> largestDimIdxAndSize = getMaxDimAllowedForSlice(mainInputShape, currSliceableDims);
            int largestDimIdx = largestDimIdxAndSize.first;
            int largestDimSize = largestDimIdxAndSize.second;
            int numOfSlices = findMaxNumOfSliceForDim(largestDimSize);
            // Also ends the loop once every sliceable dim has been removed, because the masked
            // maximum is then -1 and yields 0 slices.
            if (numOfSlices <= 1) {
                break;
            }
            // Floor division: a dim of 10 in 4 slices gives sliceSize 2.
            int sliceSize = (int) largestDimSize/numOfSlices;
            List<SliceParams> sliceIdxParam = getSliceParams(largestDimIdx, largestDimSize, numOfSlices, sliceSize, false);
            sliceIdxParamsList.put(largestDimIdx, sliceIdxParam);
            currSliceableDims.remove((Integer) largestDimIdx);
        }
        return sliceIdxParamsList;
    }
}
