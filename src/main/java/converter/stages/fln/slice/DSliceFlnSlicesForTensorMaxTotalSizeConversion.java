/*
 * Splits copy size-constraint slice boxes so that tensors stay within a fixed total size, passing
 * that limit to the shared total-size parameter class. Before the plan is built, setSlicable
 * limits each node to at most its one sliced axis. Each piece is then built by copying the
 * original box. Its slice length and, on the operated axis, its padding are recomputed with the
 * static helpers of DSliceFlnSliceBigDimsConverter.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DSliceFlnSlicesForTensorMaxTotalSizeConversion extends DGenericAddSlicesConvertion_1 {

    /**
     * Limit handed to the parameter object for every node.
     */
    private static final int maxTotalSize = 65504;

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstrainBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // Sliceable dims must be set on the node before the parameter object is built from it.
        setSlicable(curNode);
        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, maxTotalSize);
    }

    protected void setSlicable(DSizeConstrainSliceInterface node) {
        SizeConstrainBox sliceNode = (SizeConstrainBox) node;
        // A negative index means no axis is sliced. That case and one-dimensional slices both get
        // an empty list, so they are not split.
        int sliceIdx = SliceDummyConvertion.getSliceIdx(sliceNode.getParamData("sliceOffset").getIntList(), sliceNode.getParamData("sliceInc").getIntList(), sliceNode.getParamData("sliceLength").getIntList(), sliceNode.getInPortData(0).getShape());
        if (sliceIdx < 0 || sliceNode.getParamData("oneDFlag").getBoolean())
            sliceNode.setListOfSliceableDims(List.of());
        else
            sliceNode.setListOfSliceableDims(List.of(sliceIdx));

    }

    /**
     * Mirrors the multi-dimensional branch of DSliceFlnSliceBigDimsConverter. The length is taken
     * from the shape of the slice box feeding this piece, and only the outer pieces keep padding
     * when dim is the operated axis.
     */
    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfBoxes) {
        CopySizeConstrainBox origNode = (CopySizeConstrainBox)sizeConstrainSliceInterface.getDBox();
        CopySizeConstrainBox newNode = new CopySizeConstrainBox(origNode);

        List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
        DSliceFlnSliceBigDimsConverter.updateLengthAfterSlice(newLength, origNode.getInPortData(0).getShape(), sliceBoxList.get(origNode.getInPortName()).getOutPort().getShape());
        newNode.setParamData("sliceLength", newLength);

        // update padding on the sliced dimension
        int opIdx = Math.max(DSliceFlnSliceAndConcatParams.getPadIdx(origNode), DSliceFlnSliceAndConcatParams.getSliceIdx(origNode));
        if (dim == opIdx){
            DSliceFlnSliceBigDimsConverter.setNewPadding(origNode, newNode, shapeBoxNum, totalNumOfBoxes);
        }

        return newNode;
    }
}
