/*
 * Limits BatchNormOptSb nodes to at most two dimensions by reusing the generic add-reshapes stage.
 * exec restricts replaceAll to nodes of BatchNormOptSb type. setMaxNumOfDims supplies the limit,
 * and getShapeBoxAfterReshape supplies the block placed between the reshapes.
 */
package fenmeRa.converters.flns.batchnorm.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.BatchNormOptSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class BatchNormFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BatchNormOptSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected int setMaxNumOfDims(SizeConstrainShapeInterface sizeConstrainShapeInterface) {
        // The limit is a constant 2 and does not depend on the node passed in.
        int maxDims = 2;
        return maxDims;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The replacement is a new BatchNormOptSb copied from the original shape box.
        // reshapeInputsMap and listOfUnitedDim are not used here.
        BatchNormOptSb binaryFusedSb = new BatchNormOptSb((BatchNormOptSb) sizeConstrainShapeInterface.getShapeBox());
        return binaryFusedSb;
    }
}
