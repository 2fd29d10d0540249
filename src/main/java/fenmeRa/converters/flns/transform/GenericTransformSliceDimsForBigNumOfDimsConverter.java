package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

/**
 * this stage is to handle tensors that have more dims than supported
 * all dims except the biggest ones are sliced to ones
 * @see BigNumOfDimSliceTo1sSliceAndConcatParams
 */
public class GenericTransformSliceDimsForBigNumOfDimsConverter extends TransformFlnSlicesBaseConvertion {

    public GenericTransformSliceDimsForBigNumOfDimsConverter(boolean expIsVectorFlag){
        super("GenericTransformSliceDimsForBigNumOfDimsConverter",expIsVectorFlag);
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // Must run before the params are built, because it edits the node's sliceable list in
        // place.
        setSliceable(curNode);
        return new BigNumOfDimSliceTo1sSliceAndConcatParams(curNode);
    }

    /*
        slices for simd in != simd out are done in addspecific slices
     */
    protected void setSliceable(SizeConstrainSliceInterface node) {
        // The node must be a CpPermutIntSb. With equal simd dims nothing is removed.
        int simdIn = ((CpPermutIntSb)node).getInSimdIdx();
        int simdOut = ((CpPermutIntSb)node).getOutSimdIdx();

        //never slice simd in or simd out if simd_in != simd_out
        if(simdIn != simdOut){
            //remove the simd in and simd out from sliceable list
            if(node.getListOfSliceableDims().contains(((CpPermutIntSb) node).getInSimdIdx() + 1)) {
                // The contains check guarantees indexOf is not -1 before removing by index.
                node.getListOfSliceableDims().remove(node.getListOfSliceableDims().indexOf(simdIn + 1));
            }
            if(node.getListOfSliceableDims().contains(((CpPermutIntSb) node).getOutSimdIdx() + 1)) {
                node.getListOfSliceableDims().remove(node.getListOfSliceableDims().indexOf(simdOut + 1));
            }
        }
    }

}
