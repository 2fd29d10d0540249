/*
 * Builds the default concatenation parameters for a transform box that is sliced to stay under a
 * maximum total tensor size. For each dim the main input was sliced along, it records where, after
 * the box's permutation, the pieces are joined and how many pieces there are.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TransformSliceAndConcatBigTotalSizeParams extends GenericSlicesAndConcatsForTensorMaxTotalSizeParams {

	public TransformSliceAndConcatBigTotalSizeParams(SizeConstrainSliceInterface origNode) {
		super(origNode);
	}

	
	@Override
	protected void initConcatParamsDefault(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
		/*
		 * init concatenation parameters default
		 */
		String mainInputName = (String) sizeConstrainSliceInterface.getShapeBox().getInPortsMap().keySet().iterator().next();
		// Nothing is recorded unless the main input has slices; the main input is the first key of
		// the shape box's input port map.
		if (!listOfSlicesPerIdxPerInput.isEmpty() && !listOfSlicesPerIdxPerInput.get(mainInputName).isEmpty()){
			Map<Integer, List<SliceParams>> mainInputSlicesParams = listOfSlicesPerIdxPerInput.get(mainInputName);
			List<Integer> dimsList = new ArrayList<Integer>(mainInputSlicesParams.keySet());
			Collections.reverse(dimsList);
			List<Integer> permuteIdxs = sizeConstrainSliceInterface.getShapeBox().getParamData("permuteList").getIntList();
			for (Integer dim: dimsList){
				// Dims here are one higher than permuteList entries, hence the -1 and +1. With
				// permuteList [2,0,1] and dim 1, indexOf(0) is 1, which gives concat dim 2. A dim
				// whose dim-1 is absent from permuteList gives 0.
				int newIndx = permuteIdxs.indexOf(dim-1)+1;
				listOfConcatsPerIdx.put(dim, new SlicesAndConcatsParamsBase.ConcatParams(newIndx, listOfSlicesPerIdxPerInput.get(mainInputName).get(dim).size()));	
			}
		}
	}
}
