/*
 * Adds reshapes around CastSb blocks through the generic reshape converter. When dimensions are
 * united, getShapeBoxAfterReshape rebuilds the cast block so that its simdOutIdx parameter follows
 * the new dimension numbering.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CastSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class CastFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

    @Override
    public NodeGraph  exec(NodeGraph inGraph)
    {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CastSb.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;

    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(
            Map<String, ReshapeSb> reshapeInputsMap,
            SizeConstrainShapeInterface sizeConstrainShapeInterface,
            List<Tuple2<Integer, Integer>> listOfUnitedDim)
    {
        // The old-to-new dimension map is built from the original block's input mantissa shape
        // together with the pairs of united dimensions.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(
                ((CastSb) sizeConstrainShapeInterface.getShapeBox()).getInPortData(0).mant.getDimSizes(), listOfUnitedDim);
        CastSb cast = new CastSb((CastSb)sizeConstrainShapeInterface.getShapeBox());
        // The stored simdOutIdx is used as an index into the map, so it must be a valid old
        // dimension index. The block is a new CastSb built from the original, with only the
        // remapped index changed.
        int newsimdIdx = mapFromOldDimToNewDim.get(cast.getParamData("simdOutIdx").getInt());
        cast.setParamData("simdOutIdx", newsimdIdx);
        return cast;
    }
}
