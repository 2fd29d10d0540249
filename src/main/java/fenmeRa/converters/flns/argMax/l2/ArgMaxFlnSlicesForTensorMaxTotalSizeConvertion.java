/*
 * Slices ArgMaxSb nodes so that each tensor stays under a fixed total-size limit, through the
 * inherited GenericAddSlicesConvertion_1 flow. exec runs replaceAll over nodes of type ArgMaxSb.
 * getSlicesAndConcatsParams first runs setSliceable on the node, then builds the total-size params
 * with the limit from getMaxTotalSize. getShapeBoxAfterSlices builds the ArgMaxSb used for each
 * slice.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ArgMaxSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class ArgMaxFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1  {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph =replaceAll(inGraph, ArgMaxSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode){
        setSliceable(curNode);
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode,getMaxTotalSize());
    }
    /**
     * Fixed total-size limit of 65504 that is handed to
     * GenericSlicesAndConcatsForTensorMaxTotalSizeParams.
     */
    private int getMaxTotalSize(){
        return 65504;
    }
    /**
     * When the SIMD dim and the argmax dim are the same, the node is left untouched. Otherwise its
     * sliceable list is replaced by a new list holding the same entries, so the set of sliceable
     * dims does not change.
     */
    protected void setSliceable(SizeConstrainSliceInterface  node){
        int simdIdx = ((ArgMaxSb)node).getsimdIdx();
        int argMaxIdx = ((ArgMaxSb)node).getArgMaxDim();
        if(simdIdx==argMaxIdx){
            return;
        }
        List<Integer> sliceableList = new ArrayList<>( node.getListOfSliceableDims());
        ((ArgMaxSb)node).setListOfSliceableDims(sliceableList);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim,int shapeBoxNum,int totalNumOfShapboxs) {
        ArgMaxSb argMaxSb = new ArgMaxSb((ArgMaxSb) origNode);
        // The input port name is read from the copy, which was built from origNode.
        int newSliceSize = ((SbData) sliceSbList.get(argMaxSb.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(dim);
        // The second value is double the slice size here, not half as in
        // ArgMaxFlnSliceBigDimsConverter. A slice of 32 gives 32 and 64.
        argMaxSb.setSlicedSbCalcOutputParams(sliceSbList,dim,shapeBoxNum,totalNumOfShapboxs,newSliceSize,newSliceSize*2);
        return argMaxSb;
    }

}
