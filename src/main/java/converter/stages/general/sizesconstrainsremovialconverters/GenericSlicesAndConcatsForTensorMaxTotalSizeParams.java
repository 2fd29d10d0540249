/*
 * Replaces the per-dim rules with one check on the tensor's total size, counted without the SIMD
 * dim. If that size exceeds maxTotalSize, only the largest sliceable dim is cut, into roughly
 * totalSize/maxTotalSize slices. getMaxDimAllowedForSlice picks that dim. The resulting map then
 * flows through the inherited initSliceParams to every port.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericSlicesAndConcatsForTensorMaxTotalSizeParams
    extends GenericSliceAndConcatParams {

  public GenericSlicesAndConcatsForTensorMaxTotalSizeParams(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
    super(sizeConstrainSliceInterface);
  }

  public GenericSlicesAndConcatsForTensorMaxTotalSizeParams(
      SizeConstrainSliceInterface sizeConstrainSliceInterface, Integer numOfRequiredSlices) {
    super(sizeConstrainSliceInterface, numOfRequiredSlices);
  }

  public GenericSlicesAndConcatsForTensorMaxTotalSizeParams(
      SizeConstrainSliceInterface sizeConstrainSliceInterface, int maxTotalSize) {
    super(sizeConstrainSliceInterface, maxTotalSize);
  }

  @SuppressWarnings("unchecked")
  protected Tuple2<Integer, Integer> getMaxDimAllowedForSlice(
      List<Integer> mainInputShape, List<Integer> sliceableDims) {

    // The SIMD dim and non-sliceable dims are masked with -1 so they are never picked.
    List<Integer> tempInputList = new ArrayList<Integer>(mainInputShape);
    tempInputList.set(0, -1);

    for (int i = 1; i < tempInputList.size(); i++) {
      if (!sliceableDims.contains(i)) {
        tempInputList.set(i, -1);
      }
    }

    // Ties go to the lowest dim index, because indexOf returns the first match; when every dim is
    // masked, the result is size -1 at index 0.
    int largestDimSize = Collections.max(tempInputList.subList(1, tempInputList.size()));
    int largestDimIdx = tempInputList.indexOf(largestDimSize);

    return new Tuple2(largestDimIdx, largestDimSize);
  }

  @Override
  protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(
      List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims) {

    Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<Integer, List<SliceParams>>();

    if (sizeConstrain.getListOfSliceableDims().size() == 0) {
      return sliceIdxParamsList;
    }

    int simdSize = mainInputShape.get(0);
    // Dividing out the SIMD width counts elements per lane: shape [16, 10, 300] gives 48000/16 =
    // 3000.
    int totalSize = new Shape(mainInputShape).getTotalSize() / simdSize;

    if (totalSize > maxTotalSize) {

      // This rounds up, so a total of 3000 with maxTotalSize 1000 asks for 3 slices.
      int numOfSlices = (int) Math.ceil(totalSize / (double) maxTotalSize);
      Tuple2<Integer, Integer> largestDimIdxAndSize =
          getMaxDimAllowedForSlice(mainInputShape, sliceableDims);

      int largestDimIdx = largestDimIdxAndSize.first;
      int largestDimSize = largestDimIdxAndSize.second;

      // A largest dim of 1 cannot be cut, so no slices are made.
      if (largestDimSize == 1) {
        return sliceIdxParamsList;
      }

      int sliceSize = Calc.trustedDiv(largestDimSize, numOfSlices);
      // When more slices are asked for than the dim has elements, each slice becomes size 1.
      sliceSize = (sliceSize == 0) ? 1 : sliceSize;
      // The count is redone from the rounded slice size; for example, dim 10 with sliceSize 3
      // gives 4 slices to cover all 10.
      numOfSlices = (int) Math.ceil(largestDimSize / (double) sliceSize);

      int resSize = largestDimSize % sliceSize;
      if (resSize * (totalSize / largestDimSize) > maxTotalSize) {
        numOfSlices += (int) Math.ceil(resSize / (double) sliceSize) - 1;
      }

      List<SliceParams> sliceIdxParam =
          getSliceParams(largestDimIdx, largestDimSize, numOfSlices, sliceSize, false);
      sliceIdxParamsList.put(largestDimIdx, sliceIdxParam);
    }

    return sliceIdxParamsList;
  }
}
