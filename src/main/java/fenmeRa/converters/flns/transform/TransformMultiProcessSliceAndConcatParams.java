/*
 * Builds the concat parameters for multi-process slicing of a CpPermutIntSb: each sliced input dim
 * is concatenated on its permuted output position, with one part per slice.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.MultiProcessSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TransformMultiProcessSliceAndConcatParams extends MultiProcessSliceAndConcatParams{

    public TransformMultiProcessSliceAndConcatParams(SizeConstrainSliceInterface origNode, Integer numOfRequiredSlices) {
        super(origNode, numOfRequiredSlices);
    }

    @Override
    protected void initConcatParamsDefault(SizeConstrainSliceInterface sizeConstrainSliceInterface){
        CpPermutIntSb origNode = (CpPermutIntSb) sizeConstrainSliceInterface.getShapeBox();
        // Stops if nothing was sliced or if the node's input port has no sliced dims.
        if (listOfSlicesPerIdxPerInput.isEmpty() || listOfSlicesPerIdxPerInput.get(origNode.getInPortName()).isEmpty()) {
            return;
        }
        Map<Integer, List<SliceParams>> mainInputSlicesParams = listOfSlicesPerIdxPerInput.get(origNode.getInPortName());
        List<Integer> dimsList = new ArrayList<>(mainInputSlicesParams.keySet());
        // Dims are handled in reverse of the recorded order.
        Collections.reverse(dimsList);

        List<Integer> permuteIdxs = origNode.getParamData("permuteList").getIntList();
        for (Integer dim : dimsList) {
            // Input dim d is permute entry d-1; e.g. permute [2,0,1] and dim 1 give output
            // position 2.
            int newIndx = permuteIdxs.indexOf(dim - 1) + 1;
            listOfConcatsPerIdx.put(dim, new SlicesAndConcatsParamsBase.ConcatParams(newIndx, listOfSlicesPerIdxPerInput.get(origNode.getInPortName()).get(dim).size()));
        }
    }

}
