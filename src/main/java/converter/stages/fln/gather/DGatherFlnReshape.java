/*
 * Applies the shared add-reshape conversion to nodes found by the GatherBox type name, and
 * supplies how a gather is rebuilt after the reshape is inserted.
 */
package converter.stages.fln.gather;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.GatherBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DGatherFlnReshape extends DGenericAddReshapeConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        this.writeInGraph(inGraph);
        // Restricts the generic replacement to GatherBox nodes only.
        NodeGraph outGraph = replaceAll(inGraph, GatherBox.class.getSimpleName());
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap,
                                                               DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> listOfUnitedDims) {
        // The replacement is a copy of the incoming node, so that node must be a GatherBox or the
        // cast fails.
        GatherBox newNode = new GatherBox((GatherBox) sizeConstrainShapeInterface);
        return newNode;
    }
}
