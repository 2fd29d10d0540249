package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

/**
 * add slices to more common dimensions so we wont have increments on the main slice dims
 */
public class GenericTransformSliceDimsForBigIncConverter extends TransformFlnSlicesBaseConvertion{

    public GenericTransformSliceDimsForBigIncConverter(boolean expIsVectorFlag) {
        super("GenericTransformSliceDimsForBigIncConverter",expIsVectorFlag);
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // There is no sliceable-list adjustment here; the node's list is used as it is.
        return new TransformFlnSliceAndConcatParams(curNode);
    }
}
