/*
 * Splits ArgMaxSb nodes into slices through the inherited GenericAddSlicesConvertion_1 flow. exec
 * runs replaceAll over nodes of type ArgMaxSb. For each node, getSlicesAndConcatsParams supplies
 * the limits: the default max dim size for the node's padding, and an increment limit from
 * getMaxIncSize. getShapeBoxAfterSlices then builds the ArgMaxSb used for each slice.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ArgMaxSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ArgMaxFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new GenericSliceAndConcatParams(curNode,
                GenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()),getMaxIncSize(curNode));
    }
    /**
     * Returns half of MAX_INC_SIZE when dim 0 of the input and dim 0 of the output differ in size,
     * and the full MAX_INC_SIZE otherwise.
     */
    protected int getMaxIncSize(SizeConstrainSliceInterface origNode){
        ArgMaxSb argMaxSb = (ArgMaxSb) origNode;
        if(argMaxSb.getInPortData(0).getMant().getDimSizes(0)!=argMaxSb.getOutPortData().getMant().getDimSizes(0)){
            return GenericSliceAndConcatParams.MAX_INC_SIZE/2;
        }
        return GenericSliceAndConcatParams.MAX_INC_SIZE;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim,int shapeBoxNum,int totalNumOfShapboxs) {
        ArgMaxSb argMaxSb = new ArgMaxSb((ArgMaxSb)origNode);
        // Size along dim of the slice output that feeds the node's input port.
        int newSliceSize = ((SbData) sliceSbList.get(((ArgMaxSb)origNode).getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(dim);
        // Passes the slice size and half of it, using integer division. A slice of 64 gives 64 and
        // 32, and a slice of 7 gives 7 and 3.
        argMaxSb.setSlicedSbCalcOutputParams(sliceSbList,dim,shapeBoxNum,totalNumOfShapboxs,newSliceSize,newSliceSize/2);
        return argMaxSb;
    }
}
