/*
 * Sets per-dimension size limits and slicing rules for CpPermutIntSb nodes, and maps each sliced
 * input dim to the output dim its concat must use. The limits come from getMaxDimSize at
 * construction. sliceDimToOnesCond decides each dim from memory increments measured on the
 * unsliced input and output shapes, using getIncPerIdx and getOutIncPerIdx.
 * initConcatParamsDefault translates the recorded slices through the permute list.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TransformFlnSliceAndConcatParams extends GenericSliceAndConcatParams {

    /**
     * Size limits per dim; which pair applies depends on whether the simd-in and simd-out indices
     * are equal.
     */
    public static final int MAX_SIZE_OF_SIMDIN_IDX_WHEN_SIMDIN_NEQ_OUT = 480;
    public static final int MAX_SIZE_OF_BIG_IDX_WHEN_SIMDIN_NEQ_OUT = 4064;
    public static final int MAX_SIZE_OF_SIMD_IDX_WHEN_SIMDIN_EQ_OUT = 16352;
    public static final int MAX_SIZE_OF_BIG_IDX_WHEN_SIMDIN_EQ_OUT = 16352;

    public TransformFlnSliceAndConcatParams(SizeConstrainSliceInterface origNode) {
        super(origNode, getMaxDimSize(origNode), GenericSliceAndConcatParams.getMaxIncSizeDefualt());
    }

    /**
     * Input dim d is permute entry d-1 and lands at output position indexOf+1; an index missing
     * from the list gives position 0 and increment 1.
     */
    private int getOutIncPerIdx(List<Integer> outputDims, List<Integer> permuteList, int inputIdx) {
        int outputIdx = permuteList.indexOf(inputIdx - 1) + 1;
        return getIncPerIdx(outputDims, outputIdx);
    }

    /**
     * Product of dims 1 through idx-1, skipping dim 0; e.g. dims [16,4,5,6] with idx 3 give 4*5 =
     * 20, and idx 1 or less gives 1.
     */
    private int getIncPerIdx(List<Integer> dims, int idx) {
        int inc = 1;
        for (int i = 1; i <= idx - 1; i++) {
            inc *= dims.get(i);
        }
        return inc;
    }

    /**
     * Builds one limit per input dim. With equal simd indices every dim gets 16352, since both
     * constants match; otherwise the simd-in dim gets 480 and every other dim gets 4064.
     */
    protected static List<Integer> getMaxDimSize(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        CpPermutIntSb origNode=(CpPermutIntSb) sizeConstrainSliceInterface.getShapeBox();
        List<Integer> maxSizePerDim = new ArrayList<>();
        for (int idx = 0; idx < origNode.getInPortData(0).getNofDim(); idx++) {
            boolean isSimdIn = origNode.getParamData("simdInIdx").getInt() + 1 == idx;
            boolean isSimdOut = origNode.getParamData(CpPermutIntSb.outSimdIdx).getInt() + 1 == idx;
            if (origNode.getParamData("simdInIdx").getInt() == origNode.getParamData(CpPermutIntSb.outSimdIdx).getInt()) {
                maxSizePerDim.add(isSimdIn ? MAX_SIZE_OF_SIMD_IDX_WHEN_SIMDIN_EQ_OUT : MAX_SIZE_OF_BIG_IDX_WHEN_SIMDIN_EQ_OUT);
            } else if (isSimdIn) {
                maxSizePerDim.add(MAX_SIZE_OF_SIMDIN_IDX_WHEN_SIMDIN_NEQ_OUT);
            } else if (isSimdOut) {
                maxSizePerDim.add(MAX_SIZE_OF_BIG_IDX_WHEN_SIMDIN_NEQ_OUT);
            } else {
                maxSizePerDim.add(MAX_SIZE_OF_BIG_IDX_WHEN_SIMDIN_NEQ_OUT);
            }
        }
        return maxSizePerDim;
    }

    @Override
    protected boolean sliceDimToOnesCond(int dim, List<Integer> inShape, int inInc, int outInc) {
        List<Integer> permuteList = ((CpPermutIntSb) origNode).getPermuteIndexs();
        int simdSize = inShape.get(0);
        int currDim = inShape.get(dim);
        int currOutInc = getOutIncPerIdx(sizeConstrain.getOutputShapeBeforeSlices(), permuteList, dim);
        int currInInc = getIncPerIdx(sizeConstrain.getInputShapeBeforeSlices(), dim);
        // The dim's stride is the larger of its input and output increments.
        int currInc = Math.max(currInInc, currOutInc);
        int maxIncSize = (Integer) GenericSliceAndConcatParams.getMaxIncSizeDefualt().get(0);
        boolean simdInEqSimdOut = ((CpPermutIntSb) origNode).getOutSimdIdx() == ((CpPermutIntSb) origNode).getInSimdIdx();
        boolean isOutSimdIdx = ((CpPermutIntSb) origNode).getOutSimdIdx() + 1 == dim;
        boolean isInSimdIdx = ((CpPermutIntSb) origNode).getInSimdIdx() + 1 == dim;
        // With differing simd dims, the simd-in dim is also sliced once its output increment
        // reaches the limit divided by the dim 0 size; e.g. a dim 0 size of 16 triggers this at an
        // output increment of limit/16.
        boolean simdInNeqSimdOutAndSimdInMemIncIsTooBig = !simdInEqSimdOut && isInSimdIdx && getOutIncPerIdx( sizeConstrain.getOutputShapeBeforeSlices(), permuteList, dim) >= maxIncSize / simdSize;
        // Otherwise a dim is sliced when its stride exceeds the limit and it is not already 1,
        // sparing the out-simd dim unless both simd dims are equal.
        return (currInc > maxIncSize && currDim != 1 && (!isOutSimdIdx || simdInEqSimdOut)) || simdInNeqSimdOutAndSimdInMemIncIsTooBig;
    }

    @Override
    protected void initConcatParamsDefault(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        // The first key of the in-ports map is taken as the main input.
        String mainInputName = sizeConstrainSliceInterface.getShapeBox().getInPortsMap().keySet().iterator().next();
        if (listOfSlicesPerIdxPerInput.isEmpty()) {
            return;
        }
        Map<Integer, List<SliceParams>> mainInputSlicesParams = listOfSlicesPerIdxPerInput.get(mainInputName);
        List<Integer> dimsList = new ArrayList<>(mainInputSlicesParams.keySet());
        // Dims are visited in reverse of the recorded slice order.
        Collections.reverse(dimsList);

        List<Integer> permuteIdxs = origNode.getParamData("permuteList").getIntList();
        for (Integer dim : dimsList) {
            // The concat goes on the output position of the sliced input dim, with one part per
            // slice.
            int newIndx = permuteIdxs.indexOf(dim - 1) + 1;
            listOfConcatsPerIdx.put(dim, new SlicesAndConcatsParamsBase.ConcatParams(newIndx, listOfSlicesPerIdxPerInput.get(mainInputName).get(dim).size()));
        }
    }

}
