/*
 * Updates ArgMaxSb nodes when the inherited GenericAddUniteDimsAndSplitsToRemoveOnesConvertion
 * flow unites dims. exec runs replaceAll over nodes of type ArgMaxSb. For each node,
 * getShapeBoxAfterUnits returns a new ArgMaxSb whose SIMD and argmax dim indices are remapped from
 * the input's dims to the united shape.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.ArgMaxSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

public class ArgMaxFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;

    }



    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        ArgMaxSb argMaxSb =new ArgMaxSb((ArgMaxSb)sizeConstrainShapeInterface);
        // The map is indexed by an old dim index and is built from the input dims and the united
        // pairs, as in ArgMaxFlnReshapeBigNumOfDims.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(
                argMaxSb.getInPortData(0).mant.getDimSizes(),
                listOfUnitedDim);
        int newsimdIdx = mapFromOldDimToNewDim.get(argMaxSb.getsimdIdx());
        int newaxis = mapFromOldDimToNewDim.get(argMaxSb.getArgMaxDim());
        // Stores the new indices under simdInIdx and argMaxDimName on the new node only.
        argMaxSb.setParamData("simdInIdx",newsimdIdx);
        argMaxSb.setParamData(ArgMaxSb.argMaxDimName,newaxis);
        return argMaxSb;
    }
}
