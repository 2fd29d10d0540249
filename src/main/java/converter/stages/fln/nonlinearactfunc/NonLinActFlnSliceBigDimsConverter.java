/*
 * Runs the generic slice-insertion pass on NonLinActFuncSb boxes only, writing the graph out
 * before and after. It supplies the pass with the plain GenericSliceAndConcatParams for each node,
 * and with a box built from the original node for each slice.
 */
package converter.stages.fln.nonlinearactfunc;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.NonLinActFuncSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * SlicesBigDims convertor implementation for {@link NonLinActFuncSb} shapeBoxes
 */
public class NonLinActFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    /* (non-Javadoc)
     * @see GenericAddSlicesConvertion_1#exec(services.graph.basic.NodeGraph)
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        // Filtering by the NonLinActFuncSb type name is what keeps the cast in
        // getShapeBoxAfterSlices from throwing.
        NodeGraph outGraph = replaceAll(inGraph, NonLinActFuncSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    /* (non-Javadoc)
     * @see GenericAddSlicesConvertion_1#getSlicesAndConcatsParams
     * (converter.stages.sb.blocks.SizeConstrainSliceInterface)
     */
    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        // The plain parameter set is built from the node itself;
        // NonLinActFlnSlicesForTensorMaxTotalSizeConvertion uses the same pass with
        // GenericSlicesAndConcatsForTensorMaxTotalSizeParams instead.
        return new GenericSliceAndConcatParams(curNode);
    }

    /* (non-Javadoc)
     * @see GenericAddSlicesConvertion_1#getShapeBoxAfterSlices
     * (java.util.Map, converter.stages.sb.blocks.SizeConstrainSliceInterface, int, int, int)
     */
    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
                                              SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Every slice gets a box built from the original node, whatever its dim, shapeBoxNum or
        // total count, so this method sets no slice-specific values.
        NonLinActFuncSb nlaf = new NonLinActFuncSb((NonLinActFuncSb) origNode);
        return nlaf;
    }

}
