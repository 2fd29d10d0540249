/*
 * Reshape stage for TopK1DSb blocks built on GenericAddReshapesConvertion. exec runs the inherited
 * replaceAll over every block of that type. The overrides set the dimension limit and build the
 * block placed after each reshape.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;
import converter.stages.sb.blocks.TopK1DSb;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class TopKFlnAddReshape  extends GenericAddReshapesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph ;

        outGraph = replaceAll(inGraph, TopK1DSb.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;

    }

    @Override
    protected int setMaxNumOfDims(SizeConstrainShapeInterface sizeConstrainShapeInterface) {
        // The same limit of 1 is reported for every top-K block, whatever its shape.
        return 1;
    }


    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        // calcOutputShape runs on the copy, so its output shape is derived again instead of being
        // taken from the original block.
        TopK1DSb newNode = new TopK1DSb((TopK1DSb) sizeConstrainShapeInterface);
        newNode.calcOutputShape();

        return newNode;
    }


}
