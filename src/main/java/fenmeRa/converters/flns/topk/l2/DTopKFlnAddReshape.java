/*
 * Reshape stage for TopK1DBox nodes: exec passes every node of that type to the inherited
 * replaceAll, and getDBoxAfterReshape supplies the box placed after each reshape.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.TopK1DBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DTopKFlnAddReshape extends DGenericAddReshapeConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
            writeInGraph(inGraph);
            NodeGraph outGraph ;

            outGraph = replaceAll(inGraph, TopK1DBox.class.getSimpleName());

            writeOutGraph(outGraph);
            return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> UniteDim) {
        // calcOutDesc runs on the copy, so its output descriptor is derived again instead of being
        // carried over from the original box.
        TopK1DBox newNode = new TopK1DBox((TopK1DBox) sizeConstrainShapeInterface);
        newNode.calcOutDesc();

        return newNode;
    }
}
