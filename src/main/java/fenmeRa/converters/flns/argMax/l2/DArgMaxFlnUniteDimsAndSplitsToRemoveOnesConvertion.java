/*
 * Rebuilds ArgMaxBox nodes after dims of size one are united or split, running the inherited
 * replaceAll over nodes of that type. For each node the base class passes the list of united dim
 * pairs to getShapeBoxAfterUnits. That method returns a copy whose SIMD input index and arg max
 * axis are renumbered to the new dims.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.List;

import services.graph.basic.NodeGraph;

public class DArgMaxFlnUniteDimsAndSplitsToRemoveOnesConvertion extends DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getShapeBoxAfterUnits(DSizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        ArgMaxBox argMaxSb = new ArgMaxBox((ArgMaxBox) sizeConstrainShapeInterface);

        // Built from the input shape and the united pairs, indexed by old dim and giving the new
        // dim.
        List<Integer> mapFromOldDimToNewDim = DSizeConstrainsTools.getMapFromOldDimToNewDim(argMaxSb.getInPortData(0).getShape(), listOfUnitedDim);

        // Both indices must be remapped; left as they were, they would point at dims of the old
        // shape.
        int newsimdIdx = mapFromOldDimToNewDim.get(argMaxSb.getInPortData(0).getSimdFirstDim());
        int newaxis = mapFromOldDimToNewDim.get(argMaxSb.getArgMaxDim());
        // The SIMD index param is set by its literal name "simdInIdx".
        argMaxSb.setParamData("simdInIdx",newsimdIdx);
        argMaxSb.setParamData(ArgMaxBox.argMaxDimName,newaxis);
        return argMaxSb;
    }
}
