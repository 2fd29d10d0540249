/*
 * A relu form of the generic add-slices stage that exec applies only to ReluBox nodes, writing the
 * graph before and after. It differs from the big-dims slicer in that its slice and concat plan
 * comes from the tensor max-total-size params class. Each box after the slices is a copy of the
 * original ReluBox.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.ReluBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DReluFlnSlicesForTensorMaxTotalSizeConvertion extends DGenericAddSlicesConvertion_1 {


    public DReluFlnSlicesForTensorMaxTotalSizeConvertion() {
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
        // Slicing here is planned by the max-total-size params class rather than the generic slice
        // params.
        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Slice dim, box number and total box count are ignored, so every piece gets the same copy
        // of origNode.
        ReluBox reluSb = new ReluBox((ReluBox) origNode);
        return reluSb;
    }
}
