/*
 * Splits pad-and-copy nodes whose whole tensor exceeds a maximum total size. Before the split
 * parameters are built, it marks which input dimensions may be cut, based on the padded dimension
 * and the SIMD input dimension. The base class then inserts the slices, and each resulting node is
 * rebuilt by TransformPadFlnBigTensorUtils.createSbAfterSlice.
 */
package fenmeRa.converters.flns.transformPad;

import fenmeRa.converters.flns.pad.PadDummyConvertion;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class TransformPadFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    protected void setSliceable(SizeConstrainShapeBox node) {
        // padIdx is the padded dimension found from the two pad lists, and it is passed on so that
        // getListOfSliceableDims can decide about it.
        int padIdx = PadDummyConvertion.getPadIdx(node.getParamData("prePadAfter").getIntList(), node.getParamData("postPadAfter").getIntList());
        // The stored simdInIdx is shifted by one before use, so the value passed is one more than
        // the parameter.
        int simdIdx = node.getParamData("simdInIdx").getInt() + 1;
        node.setListOfSliceableDims(TransformPadDummyConvertion.getListOfSliceableDims(node.getInPortData(0).getMant(),
                padIdx, simdIdx));
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface node) {
        // This step mutates the node before the params object is constructed from it, so the
        // sliceable list is already set when the cuts are computed.
        setSliceable((SizeConstrainShapeBox) node.getShapeBox());
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(node);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode,
                                               int dims, int sliceIdx, int numOfInputsSb) {
        // The dims, sliceIdx and numOfInputsSb arguments are unused here; only the slice outputs
        // and the original node drive the rebuild.
        return TransformPadFlnBigTensorUtils.createSbAfterSlice(sliceSbList, origNode);
    }

}
