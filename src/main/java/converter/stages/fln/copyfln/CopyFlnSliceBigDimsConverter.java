/*
 * Slices large dimensions of CopySizeConstriansSb nodes through GenericAddSlicesConvertion_1,
 * supplying generic slice and concat parameters and a node factory for each piece.
 */
package converter.stages.fln.copyfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class CopyFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // The parameters come from the generic class built from the node itself, with no
        // copy-specific rule.
        return new GenericSliceAndConcatParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Each piece starts as a copy of the original node; the slice map, dimension and piece
        // counters are not used here.
        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb)origNode);
        return newNode;
    }


}
