/*
 * Splits BatchNormOptSb nodes along dimensions that exceed the size limits, using the generic
 * slicing stage. exec restricts the stage to BatchNormOptSb nodes. GenericSliceAndConcatParams,
 * built from each node, decides how that node is sliced, and getShapeBoxAfterSlices supplies the
 * block for each slice.
 */
package fenmeRa.converters.flns.batchnorm.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BatchNormOptSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class BatchNormFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BatchNormOptSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new GenericSliceAndConcatParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
        // Each slice gets a fresh copy of origNode. dim, shapeBoxNum and totalNumOfShapeboxs are
        // not used, so every slice starts as the same copy.
        BatchNormOptSb binaryFusedSb = new BatchNormOptSb((BatchNormOptSb) origNode);
        return binaryFusedSb;
    }
}
