/*
 * Adds reshapes around CopySizeConstriansSb nodes through GenericAddReshapesConvertion, supplying
 * a fixed dimension limit and a node factory for copies.
 */
package converter.stages.fln.copyfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class CopyFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected int setMaxNumOfDims(SizeConstrainShapeInterface sizeConstrainShapeInterface) {
        // Returns 1 for every node, whatever its shape, so each copy gets a limit of one
        // dimension.
        return 1;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        // The replacement is a copy of the original node; the reshape map and the united
        // dimensions are not used here.
        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) sizeConstrainShapeInterface);
        return newNode;
    }

}
