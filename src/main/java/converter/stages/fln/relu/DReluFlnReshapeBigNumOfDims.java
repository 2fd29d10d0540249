/*
 * A relu form of the generic add-reshape stage. exec runs the inherited replaceAll over ReluBox
 * nodes only, and writes the graph before and after. The hook supplies the box that stands after
 * the reshape, as a copy made through ReluBox's copy constructor.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.ReluBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DReluFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {

    public DReluFlnReshapeBigNumOfDims() {
        super();
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ReluBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> listOfUnitedDim) {
        // The reshape inputs map and the united dim pair are not read here. The new box depends
        // only on the given ReluBox.
        ReluBox reluSb = new ReluBox((ReluBox) sizeConstrainShapeInterface);
        return reluSb;
    }
}
