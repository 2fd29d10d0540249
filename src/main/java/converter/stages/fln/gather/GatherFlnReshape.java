/*
 * Applies the generic add-reshapes conversion to every GatherSb node. The maximum number of
 * dimensions is fixed at 2, and each reshaped node is rebuilt as a copy of the original GatherSb.
 */
package converter.stages.fln.gather;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.GatherSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class GatherFlnReshape extends GenericAddReshapesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, GatherSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected int setMaxNumOfDims(SizeConstrainShapeInterface origNode) {
        // Every GatherSb gets the same limit of 2, whatever the node passed in.
        return 2;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        // The reshape map and the united-dims list are ignored; the new node is a copy made from
        // the node passed in.
        GatherSb newNode = new GatherSb( (GatherSb) sizeConstrainShapeInterface);
        return newNode;
    }
}
