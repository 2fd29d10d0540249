/*
 * Adds slices in front of pad-and-copy nodes whose dimensions are too big and rebuilds each node
 * for its sliced input. The base class uses the generic slice-and-concat parameters to decide the
 * cuts, then calls getShapeBoxAfterSlices for each resulting piece. That method only adjusts the
 * slice-length parameter to the piece's input shape.
 */
package fenmeRa.converters.flns.transformPad;

import converter.stages.fln.slice.SliceFlnSliceBigDimsConverter;
import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class TransformPadFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        // Restricts the rewrite to nodes whose type name is CopySizeConstriansSb.
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface node) {
        // The slice and concat layout comes from the generic rules with no pad-specific override.
        return new GenericSliceAndConcatParams(node);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface curNode, int dim, int sliceIdx, int numOfInPorts) {
        CopySizeConstriansSb origNode = (CopySizeConstriansSb) curNode.getShapeBox();
        CopySizeConstriansSb newNode = new CopySizeConstriansSb(origNode);

        List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
        // The input port's slice output is looked up by port name in sliceSbList. newLength is
        // expected to be edited in place by this call before it is stored, using the same logic as
        // TransformPadFlnBigTensorUtils.createSbAfterSlice.
        SliceFlnSliceBigDimsConverter.updateLengthAfterSlice(newLength, origNode.getInPortData(0).getMant().getDimSizes(), ((SbData) sliceSbList.get(origNode.getInPortName()).getPortData(SliceSb.outPort)).getMant().getDimSizes());
        newNode.setParamData("sliceLength", newLength);
        return newNode;
    }
}
