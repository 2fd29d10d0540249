/*
 * Slices oversized dims of BinaryFusedSb nodes through the generic slice conversion. This class
 * supplies the size limits and the node copy placed for each slice.
 */
package fenmeRa.converters.flns.binaryFused.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class BinaryFusedFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryFusedSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // The max dim size is the generic default for the node's padding, and the increment limit
        // comes from getMaxIncSize.
        return new GenericSliceAndConcatParams(curNode, GenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()), getMaxIncSize());
    }

    /**
     * It is protected, so a subclass can return a different increment limit. Here it is the shared
     * GenericSliceAndConcatParams default.
     */
    protected int getMaxIncSize() {
        return GenericSliceAndConcatParams.MAX_INC_SIZE;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Each slice gets its own BinaryFusedSb, built by the copy constructor from the original
        // node.
        BinaryFusedSb binaryFusedSb = new BinaryFusedSb((BinaryFusedSb)origNode);
        return binaryFusedSb;
    }
}
