/*
 * Slice stage for ExpBoxes that reuses the generic add-slices conversion. It supplies the ExpBox
 * type, the generic slice and concat parameters, and the box placed in each slice.
 */
package fenmeRa.converters.flns.exp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.ExpBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DExpFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {

    public DExpFlnSliceBigDimsConverter() {
        super("ExpFlnSliceBigDimsConverter");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ExpBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // Slicing decisions come from generic parameters built on the node itself.
        return new DGenericSliceAndConcatParams(curNode);
    }

    @Override
    protected ExpBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        return new ExpBox((ExpBox) origNode);
    }
}
