/*
 * Adds reshapes around BinaryFusedSb nodes through the generic reshape conversion, limited to that
 * node type by its simple name. The only type-specific part is the hook that builds the node
 * placed after the reshape.
 */
package fenmeRa.converters.flns.binaryFused.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class BinaryFusedFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryFusedSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The new node is built with the BinaryFusedSb copy constructor from the node being
        // reshaped.
        BinaryFusedSb binaryFusedSb = new BinaryFusedSb((BinaryFusedSb)sizeConstrainShapeInterface);
        return binaryFusedSb;
    }
}
