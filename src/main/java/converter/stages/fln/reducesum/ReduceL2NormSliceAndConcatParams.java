/*
 * Sets the slicing rules for L2Norm reduce nodes, with a level-one slice cap of 2000 and the
 * default maximum increment size. A dim is sliced down to ones when the base memory-increment
 * check asks for it, or when dim 0 is reduced while this dim is not reduced and has a size other
 * than 1.
 */
package converter.stages.fln.reducesum;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.List;

public class ReduceL2NormSliceAndConcatParams extends GenericSliceAndConcatParams {


    public static final int MAX_L1_SLICE_REDUCE_L2_NORM = 2000;

    public ReduceL2NormSliceAndConcatParams(SizeConstrainSliceInterface origNode) {
        super(origNode, MAX_L1_SLICE_REDUCE_L2_NORM, getMaxIncSizeDefualt());
    }

   @Override
    protected boolean sliceDimToOnesCond(int dim, List<Integer> inShape, int inInc, int outInc){
        boolean memIncProblem = super.sliceDimToOnesCond(dim, inShape, inInc,outInc);
        boolean simdIsReduceDimAndDimIsNotReduced = isSimdIsReduceDimAndDimIsNotReduced(dim, inShape);

        return memIncProblem || simdIsReduceDimAndDimIsNotReduced;
    }


    /**
     * Casts origNode to ReduceSb. Example: reduce dims [0,1] and inShape [16,8,5] give true for
     * dim 2 and false for dim 1.
     */
    boolean isSimdIsReduceDimAndDimIsNotReduced(int dim, List<Integer> inShape) {
        List<Integer> reduceDims = ((ReduceSb) origNode).getDimsList();
        return  reduceDims.contains(0) && !reduceDims.contains(dim) && inShape.get(dim) != 1  ;
    }

   
}
