/*
 * Slicing stage for TopK1DSb blocks built on GenericAddSlicesConvertion_1. exec runs the inherited
 * replaceAll over every block of that type, and the overrides give the slice parameters and the
 * block used for each slice.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.TopK1DSb;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class TopKFlnSliceCChToOnes extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph ;

        outGraph = replaceAll(inGraph, TopK1DSb.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;
    }



    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams( SizeConstrainSliceInterface curNode) {
        // Every top-K block gets the same parameters: the node, the value 1 and the
        // GenericSliceAndConcatParams.MAX_INC_SIZE constant.
        return new GenericSliceAndConcatParams(curNode,1,
                GenericSliceAndConcatParams.MAX_INC_SIZE);
    }


    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Each slice block is a copy of the original; unlike the reshape stage, this stage does
        // not recalculate the output shape.
        TopK1DSb newNode = new TopK1DSb((TopK1DSb) origNode);
        return newNode;
    }




}
