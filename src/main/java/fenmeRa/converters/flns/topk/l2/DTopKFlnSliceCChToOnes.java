/*
 * Slicing stage for TopK1DBox nodes built on DGenericAddSlicesConvertion_1. exec runs the
 * inherited replaceAll over every node of that type, and the two overrides supply the slice
 * parameters and the box placed for each slice.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.TopK1DBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DTopKFlnSliceCChToOnes extends DGenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, TopK1DBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // The same parameters are used for every top-K box: the node itself, the value 1 and the
        // DGenericSliceAndConcatParams.MAX_INC_SIZE constant.
        return new DGenericSliceAndConcatParams(curNode, 1, DGenericSliceAndConcatParams.MAX_INC_SIZE);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int boxNum, int totalNumOfBoxes) {
        // Each slice gets a plain copy of the original box; unlike the reshape stage, this stage
        // does not recompute the output descriptor.
        TopK1DBox newNode = new TopK1DBox((TopK1DBox) sizeConstrainSliceInterface);
        return newNode;
    }
}
