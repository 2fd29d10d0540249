/*
 * Runs the generic pass that unites dims and splits to remove ones on NonLinActFuncSb boxes,
 * writing the graph out before and after. For each changed node it supplies a box built from the
 * original node.
 */
package converter.stages.fln.nonlinearactfunc;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.NonLinActFuncSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

/**
 * UniteDimsConvertion convertor implementation for {@link NonLinActFuncSb} shapeBoxes
 */
public class NonLinActFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    /* (non-Javadoc)
     * @see GenericAddUniteDimsAndSplitsToRemoveOnesConvertion#exec(services.graph.basic.NodeGraph)
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        // Filtering by the NonLinActFuncSb type name keeps the cast in getShapeBoxAfterUnits
        // valid.
        NodeGraph outGraph = replaceAll(inGraph, NonLinActFuncSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    /* (non-Javadoc)
     * @see GenericAddUniteDimsAndSplitsToRemoveOnesConvertion#getShapeBoxAfterUnits
     * (converter.stages.sb.blocks.SizeConstrainShapeInterface, java.util.List)
     */
    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(
            SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The listOfUnitedDim pairs do not feed into the new box; it is built from the original
        // node alone.
        NonLinActFuncSb nlaf = new NonLinActFuncSb((NonLinActFuncSb) sizeConstrainShapeInterface);

        return nlaf;
    }

}
