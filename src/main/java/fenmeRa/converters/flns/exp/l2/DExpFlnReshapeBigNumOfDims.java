/*
 * Reshape stage for ExpBoxes that reuses the generic add-reshape conversion. It supplies only the
 * box type to search for and how to build the ExpBox placed after the reshape.
 */
package fenmeRa.converters.flns.exp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.ExpBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DExpFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ExpBox.class.getSimpleName());
        writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> UniteDim) {
        // The new box is a copy of the original ExpBox. The reshape inputs and the united
        // dimension pair are not used here.
        ExpBox expBox = new ExpBox((ExpBox) sizeConstrainShapeInterface);
        return expBox;
    }
}
