/*
 * Adds reshapes in front of BroadcastSizeConstriansSb nodes through the generic reshape
 * conversion, capping every node at two dimensions and always reshaping. Each affected node is
 * rebuilt, with its outputShape and reshapeList parameters collapsed along the same united
 * dimensions as its data.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.BroadcastSizeConstriansSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class BroadcastFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BroadcastSizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected int setMaxNumOfDims(SizeConstrainShapeInterface sizeConstrainShapeInterface) {
        // The cap is two dimensions for every node, whatever node is passed in.
        return 2;
    }

    @Override
    protected boolean doReshape(List<Tuple2<Integer, Integer>> dimsToUniteList) {
        // Returning true accepts any list of dimensions to unite, including an empty one.
        return true;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        List<Integer> origOutputShape = sizeConstrainShapeInterface.getShapeBox().getParamData("outputShape").getIntList();
        List<Integer> origBroadcastShape = sizeConstrainShapeInterface.getShapeBox().getParamData("reshapeList").getIntList();

        // Both shape lists are collapsed with the same united-dimension list, so they stay aligned
        // with each other and with the reshaped data.
        List<Integer> newOutputShape = SizeConstrainsTools.getShapeAfterUnitDims(origOutputShape, listOfUnitedDims);
        List<Integer> newBroadcastShape = SizeConstrainsTools.getShapeAfterUnitDims(origBroadcastShape, listOfUnitedDims);

        BroadcastSizeConstriansSb newNode = new BroadcastSizeConstriansSb((BroadcastSizeConstriansSb) sizeConstrainShapeInterface);
        newNode.setParamData("outputShape", newOutputShape);
        newNode.setParamData("reshapeList", newBroadcastShape);
        newNode.setParamData("simdIndex", 0);

        return newNode;
    }
}
