/*
 * Multi-process slice converter for CpPermutIntSb nodes. It supplies permute-aware concat
 * parameters and rebuilds each sliced piece with its own TransformFlnBigTensorUtils, whose running
 * total ties together the calls for one node's pieces.
 */
package fenmeRa.converters.flns.transform;

import fenmeRa.converters.generic.MultiProcessSliceConverter;

import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

public class TransformMultiProcessSliceConverter extends MultiProcessSliceConverter{
    private TransformFlnBigTensorUtils transformFlnBigTensorUtils=new TransformFlnBigTensorUtils();
    public TransformMultiProcessSliceConverter(String sbPerProcessType, boolean sliceAndConcatExp) {
        super(sbPerProcessType, sliceAndConcatExp);
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // A new parameter object is built for each node, using the slice count held by the parent
        // converter.
        return new TransformMultiProcessSliceAndConcatParams(curNode,numOfRequiredSlices);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // The cast requires a CpPermutIntSb shape box before the call is delegated.
        CpPermutIntSb origNode=(CpPermutIntSb) sizeConstrainSliceInterface.getShapeBox();
        return transformFlnBigTensorUtils.updateShapeBoxAfterSlices(sliceSbList, origNode, dim, shapeBoxNum, totalNumOfShapboxs);
    }
}
