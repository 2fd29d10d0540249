/*
 * A relu form of the generic add-slices stage, which exec applies only to ReluBox nodes, writing
 * the graph before and after. The slicing plan comes from DGenericSliceAndConcatParams. Each box
 * placed after the slices is a copy of the original ReluBox.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.ReluBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DReluFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {

    public DReluFlnSliceBigDimsConverter() {
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ReluBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // Builds slice and concat parameters from the node alone, through the generic params
        // class.
        return new DGenericSliceAndConcatParams(curNode);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Dim, box number and total box count are ignored, so every sliced box is built the same
        // way from origNode.
        ReluBox reluSb = new ReluBox((ReluBox) origNode);
        return reluSb;
    }

}
