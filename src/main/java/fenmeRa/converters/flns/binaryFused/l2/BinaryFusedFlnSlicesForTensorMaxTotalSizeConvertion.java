/*
 * Slices BinaryFusedSb nodes so each piece stays within a maximum total tensor size, using the
 * generic slice conversion with total-size params. In the pre-process chain it runs after the
 * dim-size slicing and dim-uniting stages.
 */
package fenmeRa.converters.flns.binaryFused.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class BinaryFusedFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryFusedSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // The limit is read through getMaxTotalSize, so a subclass can change it without
        // overriding this method.
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, getMaxTotalSize());
    }

    protected int getMaxTotalSize() {
        // This is the maximum total size handed to the total-size slicing params.
        return 4096;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Each slice gets its own BinaryFusedSb, copied from the original node.
        BinaryFusedSb binaryFusedSb = new BinaryFusedSb((BinaryFusedSb)origNode);
        return binaryFusedSb;
    }

}
