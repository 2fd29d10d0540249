/*
 * Rewrites concat shape boxes after the inherited stage unites dimensions, so that the concat's
 * dimension index and SIMD output index follow the new numbering. exec runs replaceAll over
 * ConcatSizeConstrainsSb nodes between the graph logging calls. getShapeBoxAfterUnits copies the
 * box and remaps both indices through a map from old to new dimensions.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

public class ConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        ConcatSizeConstrainsSb newNode = new ConcatSizeConstrainsSb((ConcatSizeConstrainsSb) sizeConstrainShapeInterface);
        // The map is built from input port 0's mantissa dim sizes and the united pairs; indexing
        // it with an old dimension gives that dimension's position after uniting.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(newNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDim);

        int newconcatDimIdx = mapFromOldDimToNewDim.get(newNode.getParamData("dimIdx").getInt());
        int newsimdIndex = mapFromOldDimToNewDim.get(newNode.getParamData("simdOutIdx").getInt());
        // Both indices are remapped together; a stale dimIdx or simdOutIdx would still use the old
        // numbering and no longer line up with the united dims.
        newNode.setDimIndex(newconcatDimIdx);
        newNode.setSimdOutIdx(newsimdIndex);
        return newNode;

    }
}
