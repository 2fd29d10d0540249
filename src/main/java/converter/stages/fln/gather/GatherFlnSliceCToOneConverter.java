/*
 * Runs the generic slice-and-concat conversion on every GatherSb node, slicing on dimension 1 with
 * the default maximum increment size. Every slice node is a fresh copy of the original GatherSb.
 */
package converter.stages.fln.gather;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.GatherSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * Use this converter only for GatherSb and only in flnConvert
 * */
public class GatherFlnSliceCToOneConverter extends GenericAddSlicesConvertion_1{
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, GatherSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // The slice parameters are dimension 1 and the default maximum increment size from
        // GenericSliceAndConcatParams.
        return new GenericSliceAndConcatParams(curNode, 1, GenericSliceAndConcatParams.getMaxIncSizeDefualt());
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // The slice map, the dimension and the shape-box index and count are not used, so every
        // slice gets an identical copy of the original node.
        GatherSb newNode = new GatherSb((GatherSb) origNode);
        return newNode;
    }

}
