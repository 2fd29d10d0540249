/*
 * Updates ArgMaxSb nodes when the inherited GenericAddReshapesConvertion flow unites dims to lower
 * their count. exec runs the inherited replaceAll over nodes of type ArgMaxSb. The base class
 * calls getShapeBoxAfterReshape for each node, and this override returns a new ArgMaxSb whose SIMD
 * and argmax dim indices are remapped to the united shape.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.ArgMaxSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class ArgMaxFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap,
                                                                  SizeConstrainShapeInterface sizeConstrainShapeInterface,
                                                                  List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // Builds a new ArgMaxSb from the original and sets the remapped parameters on that new
        // node.
        ArgMaxSb argMax = new ArgMaxSb((ArgMaxSb) sizeConstrainShapeInterface);
        // The map is indexed by an old dim index, as the two lookups below use it, and is derived
        // from the input dims and the pairs of united dims.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(
                argMax.getInPortData(0).mant.getDimSizes(),
                listOfUnitedDim);
        int newsimdIdx = mapFromOldDimToNewDim.get(argMax.getsimdIdx());
        int newArgMaxIdx = mapFromOldDimToNewDim.get(argMax.getArgMaxDim());
        // Both new indices are written back under simdInIdx and argMaxDimName, where the node's
        // getters are expected to read them.
        argMax.setParamData("simdInIdx",newsimdIdx);
        argMax.setParamData(ArgMaxSb.argMaxDimName,newArgMaxIdx);
        return argMax;
    }

}
