/*
 * Splits concat shape boxes of type ConcatSizeConstrainsSb using the inherited slicing machinery,
 * with limits taken from a total-tensor-size params object. exec logs the input graph, replaces
 * every node matched by that class name, logs the result and returns it. getSlicesAndConcatsParams
 * provides the params, and getShapeBoxAfterSlices provides the box that stands in for each slice.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ConcatFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        // The nodes to rewrite are named by the simple class name string, so this stage only
        // touches ConcatSizeConstrainsSb nodes.
        NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }
    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum,int totalNumOfShapboxs) {
        // Each slice gets a plain copy of the original box; the slice map, dim and shape-box
        // counters are ignored, so every copy keeps the original parameters, and a node of any
        // other type fails the cast.
        ConcatSizeConstrainsSb newNode = new ConcatSizeConstrainsSb((ConcatSizeConstrainsSb) origNode);
        return newNode;
    }
}
