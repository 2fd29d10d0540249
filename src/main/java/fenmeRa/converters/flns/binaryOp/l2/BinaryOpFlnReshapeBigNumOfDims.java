/*
 * Reshapes BinaryOpBox nodes through the generic reshape stage, with exec handing that class name
 * to the base replaceAll. For each reshaped node, getDBoxAfterReshape supplies a fresh BinaryOpBox
 * copied from the constrained node and ignores the reshaped inputs map and the united dimension
 * pair.
 */
package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class BinaryOpFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryOpBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> UniteDim) {
        BinaryOpBox binaryOpSb = new BinaryOpBox((BinaryOpBox) sizeConstrainShapeInterface, false);
        return binaryOpSb;
    }
}
