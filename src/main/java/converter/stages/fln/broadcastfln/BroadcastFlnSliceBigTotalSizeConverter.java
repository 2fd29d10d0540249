/*
 * Slices BroadcastSizeConstriansSb nodes as the per-dimension variant does, but the slice sizes
 * come from BroadcastFlnMaxTotalTensorSliceAndConcatParams, built for each node from the node cast
 * to SizeConstrainShapeBox. For each slice, getShapeBoxAfterSlices copies the original node and
 * overwrites one entry of its outputShape with that slice's length.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BroadcastSizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class BroadcastFlnSliceBigTotalSizeConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BroadcastSizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // Because of this cast, every node reaching here must be a SizeConstrainShapeBox, or a
        // ClassCastException is thrown.
        return new BroadcastFlnMaxTotalTensorSliceAndConcatParams((SizeConstrainShapeBox) curNode);
    }

    public BroadcastFlnSliceBigTotalSizeConverter(){
        super("BroadcastFlnSliceBigTotalSizeConverter");
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,SizeConstrainSliceInterface  origNode, int dim,int shapeBoxNum, int totalNumOfShapboxs) {
        BroadcastSizeConstriansSb newNode = new BroadcastSizeConstriansSb((BroadcastSizeConstriansSb) origNode);
        // This cast needs the inherited params field to hold the type built above. Output slices
        // are indexed by dim first, then by slice number.
        SliceParams newOutputDimSize = ((BroadcastFlnMaxTotalTensorSliceAndConcatParams) slicesAndConcatsParamsBase).getOutputSliceParams().get(dim).get(shapeBoxNum);
        List<Integer> newShape = new ArrayList<>(newNode.getParamData("outputShape").getIntList());
        // For example, outputShape [2,512] sliced at dim 1 with len 256 gives [2,256].
        newShape.set(dim, newOutputDimSize.len);
        newNode.setParamData("outputShape",newShape);
        return newNode;
    }
}
