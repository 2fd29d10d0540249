/*
 * Applies the shared add-slices conversion to nodes found by the GatherBox type name. It supplies
 * the slice parameters and how each sliced gather is rebuilt.
 */
package converter.stages.fln.gather;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.GatherBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DGatherFlnSliceCToOneConverter extends DGenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        this.writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, GatherBox.class.getSimpleName());
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(
            DSizeConstrainSliceInterface curNode) {

        // The parameters use the fixed value 1 and the default maximum increment size that
        // DGenericSliceAndConcatParams provides.
        return new DGenericSliceAndConcatParams(curNode, 1, DGenericSliceAndConcatParams.getMaxIncSizeDefualt());
    }
    @Override
    protected DBox getDBoxAfterSlices(Map<String,DBox1In1Out> sliceSbList,
                                      DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Each slice gets its own copy of the original gather, whatever slice index and count are
        // passed in, so the original must be a GatherBox for the cast to hold.
        GatherBox newNode = new GatherBox((GatherBox) origNode);
        return newNode;
    }
}
