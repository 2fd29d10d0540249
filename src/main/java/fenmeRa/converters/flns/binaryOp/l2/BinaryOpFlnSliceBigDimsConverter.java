/*
 * Slices BinaryOpSb nodes through the generic slice-and-concat stage, with exec handing that class
 * name to the base replaceAll. The slice parameters come from a GenericSliceAndConcatParams built
 * on each node.
 */
package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BinaryOpSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class BinaryOpFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {
    public BinaryOpFlnSliceBigDimsConverter() {
        super("BinaryOpFlnSliceBigDimsConverter");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryOpSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new GenericSliceAndConcatParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Every slice gets the same kind of box: a new BinaryOpSb copied from the original node,
        // whatever the slice map, dimension or slice index.
        return new BinaryOpSb((BinaryOpSb) origNode);
    }

}
