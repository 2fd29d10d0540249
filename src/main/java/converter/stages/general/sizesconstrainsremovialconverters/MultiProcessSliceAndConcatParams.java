/*
 * Spreads a requested number of slices over several sliceable dims instead of checking size
 * limits. It starts from the largest remaining sliceable dim. Each chosen dim gets as many slices
 * as it can hold, up to what is left of numOfRequiredSlices, and is then dropped from the
 * candidates. The budget field is used up along the way, so after construction it holds what is
 * left.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiProcessSliceAndConcatParams extends GenericSlicesAndConcatsForTensorMaxTotalSizeParams {

  public MultiProcessSliceAndConcatParams(
      SizeConstrainSliceInterface origNode, Integer numOfRequiredSlices) {

    super(origNode, numOfRequiredSlices);
  }

  // Picks the largest slice count the dim can hold and consumes it from the remaining budget.
  private int findMaxNumOfSliceForDim(int dimSize) {

    // Counts down from the remaining budget to the first count not above dimSize, which gives
    // min(budget, dimSize) for a positive size: budget 8 and dim 5 give 5 and leave 3.
    int currNumOfRequiredSlices = this.numOfRequiredSlices;
    int maxNumOfSlice = 0;

    while (currNumOfRequiredSlices > 0) {

      // A masked size of -1 never passes this test, so once no sliceable dims remain the result is
      // 0 and the caller stops.
      if (dimSize / currNumOfRequiredSlices > 0) {
        maxNumOfSlice = currNumOfRequiredSlices;
        break;
      }

      currNumOfRequiredSlices--;
    }

    this.numOfRequiredSlices -= maxNumOfSlice;
    return maxNumOfSlice;
  }

  @Override
  protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(
      List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims) {

    Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<Integer, List<SliceParams>>();

    if (sizeConstrain.getListOfSliceableDims().size() == 0) {
      return sliceIdxParamsList;
    }

    List<Integer> currSliceableDims = new ArrayList<Integer>(sliceableDims);
    // The loop stops when the budget is spent or the next dim can take at most one slice; a result
    // of 1 still takes one from the budget.
    while (this.numOfRequiredSlices > 0) {

      Tuple2<Integer, Integer> largestDimIdxAndSize =
          getMaxDimAllowedForSlice(mainInputShape, currSliceableDims);

      int largestDimIdx = largestDimIdxAndSize.first;
      int largestDimSize = largestDimIdxAndSize.second;

      int numOfSlices = findMaxNumOfSliceForDim(largestDimSize);
      if(numOfSlices <= 1){
        break;
      }

      // This uses integer division: shape [16, 6, 4] with budget 8 first gives dim 1 six slices of
      // size 1, then dim 2 two slices of size 2.
      int sliceSize = largestDimSize / numOfSlices;

      List<SliceParams> sliceIdxParam =
          getSliceParams(largestDimIdx, largestDimSize, numOfSlices, sliceSize, false);
      sliceIdxParamsList.put(largestDimIdx, sliceIdxParam);
      // The cast to Integer makes the dim be removed by value, not by position.
      currSliceableDims.remove((Integer) largestDimIdx);
    }
    return sliceIdxParamsList;
  }
}
