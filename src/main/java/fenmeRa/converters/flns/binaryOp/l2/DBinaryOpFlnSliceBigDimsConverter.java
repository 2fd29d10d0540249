/*
 * Slicing stage for BinaryOpBox nodes: exec runs the inherited replaceAll over nodes of that type.
 * That pass gets generic slice and concat parameters from getSlicesAndConcatsParams and the box to
 * place on each slice from getDBoxAfterSlices.
 */
package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DBinaryOpFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {
    public DBinaryOpFlnSliceBigDimsConverter() {
        super("BinaryOpFlnSliceBigDimsConverter");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryOpBox.class.getSimpleName());
        writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        return new DGenericSliceAndConcatParams(curNode);
    }

    /**
     * Each slice receives a new BinaryOpBox built from the original box, and the slice map,
     * dimension and box counts are not consulted.
     */
    @Override
    protected BinaryOpBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        return new BinaryOpBox((BinaryOpBox)origNode, false);
    }
}
