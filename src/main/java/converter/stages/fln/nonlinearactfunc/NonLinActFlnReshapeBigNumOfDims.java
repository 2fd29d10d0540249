/*
 * Runs the generic reshape-insertion pass on NonLinActFuncSb boxes only. exec writes the graph out
 * before and after the pass. getShapeBoxAfterReshape supplies the box that stands in for each
 * reshaped node, built from the original node.
 */
package converter.stages.fln.nonlinearactfunc;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.NonLinActFuncSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * RemoveBigNumberOfDims convertor implementation for {@link NonLinActFuncSb} shapeBoxes
 */
public class NonLinActFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

    /* (non-Javadoc)
     * @see GenericAddReshapesConvertion#exec(services.graph.basic.NodeGraph)
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        // The type-name filter means only NonLinActFuncSb boxes reach the pass, and that is what
        // the cast in getShapeBoxAfterReshape relies on.
        NodeGraph outGraph = replaceAll(inGraph, NonLinActFuncSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    /* (non-Javadoc)
     * @see GenericAddReshapesConvertion#getShapeBoxAfterReshape
     * (java.util.Map, converter.stages.sb.blocks.SizeConstrainShapeInterface, java.util.List)
     */
    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(
            Map<String, ReshapeSb> reshapeInputsMap,
            SizeConstrainShapeInterface sizeConstrainShapeInterface,
            List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The new box is built from the original node alone; the reshape inputs map and united-dim
        // pairs passed in are not used to build it.
        NonLinActFuncSb nlaf = new NonLinActFuncSb((NonLinActFuncSb) sizeConstrainShapeInterface);

        return nlaf;
    }

}
