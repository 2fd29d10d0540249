/*
 * Breaks each BroadcastSizeConstriansSb node into slices through the generic slice-adding base
 * class. exec wraps replaceAll with writes of the input and output graphs, and
 * GenericSliceAndConcatParams supplies the slice lists for each node. getShapeBoxAfterSlices then
 * builds one copy of the node per slice, with its outputShape cut down along the sliced dimension.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BroadcastSizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class BroadcastFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BroadcastSizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    public BroadcastFlnSliceBigDimsConverter(){
        super("BroadcastFlnSliceBigDimsConverter");
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode){
        return new GenericSliceAndConcatParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs){
        BroadcastSizeConstriansSb newNode = new BroadcastSizeConstriansSb((BroadcastSizeConstriansSb) origNode);
        // The shape is copied into a fresh ArrayList, so the set call below edits a mutable list
        // of its own.
        List<Integer> newShape = new ArrayList<>(newNode.getParamData("outputShape").getIntList());
        // The slice list is looked up by out port and dim, and the shapeBoxNum-th slice's len
        // becomes the new size. For example, outputShape [1,64,256] with dim 2 and a slice len of
        // 128 becomes [1,64,128].
        int dimSize = ((SliceParams) slicesAndConcatsParamsBase.getListOfSlicesPerInputPerIdx(newNode.getOutPortName(), dim).get(shapeBoxNum)).len;
        newShape.set(dim, dimSize);
        newNode.setParamData("outputShape",newShape);
        return newNode;
    }
}
