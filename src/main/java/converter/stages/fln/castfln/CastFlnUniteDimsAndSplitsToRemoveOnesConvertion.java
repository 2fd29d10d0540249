/*
 * Unites CastSb dimensions and adds splits to remove size-one dims through the generic converter.
 * After dimensions are united, getShapeBoxAfterUnits returns a new cast block whose simdOutIdx is
 * remapped to the new dimension numbering.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CastSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

public class CastFlnUniteDimsAndSplitsToRemoveOnesConvertion  extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion  {

    @Override
    public NodeGraph exec(NodeGraph inGraph)
    {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CastSb.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;

    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(
            SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        CastSb cast = new CastSb((CastSb)sizeConstrainShapeInterface);
        // The map is built from the copied block's input mantissa shape and the pairs of united
        // dimensions.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(
                cast.getInPortData(0).mant.getDimSizes(), listOfUnitedDim);
        // The current simdOutIdx must be a valid old dimension index, because it is used as a key
        // into the map.
        int newsimdIdx = mapFromOldDimToNewDim.get(cast.getParamData("simdOutIdx").getInt());
        cast.setParamData("simdOutIdx", newsimdIdx);

        return cast;
    }
}
