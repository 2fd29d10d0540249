/*
 * Slicing parameters for reduce nodes. A dimension is sliced down to ones when the generic
 * memory-increment condition holds. It is also sliced when the SIMD dimension 0 is reduced while
 * this dimension is kept and has a size other than 1.
 */
package converter.stages.fln.reducesum;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.List;

public class ReduceSumSliceAndConcatParams extends GenericSliceAndConcatParams {

	public ReduceSumSliceAndConcatParams(SizeConstrainSliceInterface origNode) {
		super(origNode);
	}
	
	@Override
	protected boolean sliceDimToOnesCond(int dim, List<Integer> inShape, int inInc, int outInc) {
		boolean memIncProblem = super.sliceDimToOnesCond(dim, inShape, inInc, outInc);
		
		boolean simdIsReduceDimAndDimIsNotReduced = isSimdIsReduceDimAndDimIsNotReduced(dim, inShape);
		
		return memIncProblem || simdIsReduceDimAndDimIsNotReduced;
	}

	/**
	 * For dims list [0,2] and input shape [16,5,300], dimension 1 gives true because its size is 5
	 * and it is not reduced. Dimension 2 gives false because it is reduced.
	 */
	boolean isSimdIsReduceDimAndDimIsNotReduced(int dim, List<Integer> inShape) {
		List<Integer> reduceDims = ((ReduceSb)origNode).getDimsList();
		return reduceDims.contains(0) && !reduceDims.contains(dim) && inShape.get(dim) != 1;
	}	
}
