/*
 * Splits each box of a configured per-process type into slices, so that the boxes of that type
 * together fill the chip's processes. exec counts the matching boxes and sets numOfRequiredSlices
 * to NUM_OF_PROCESS divided by that count. It calls the inherited replaceAll only when that value
 * is above 1. The overridden hooks read numOfRequiredSlices, so they depend on exec having set it
 * for the current graph.
 */
package converter.stages.newconverter;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DMultiProcessSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DMultiProcessSliceConverter extends DGenericAddSlicesConvertion_1 {
    protected String sbPerProcessType;
    /**
     * Set by exec through integer division: with 8 processes, 2 matching boxes give 4 slices, 3
     * give 2, and more than 8 give 0.
     */
    protected int numOfRequiredSlices;

    public DMultiProcessSliceConverter(String sbPerProcessType, boolean sliceAndConcatExp) {
        super("MultiProcessSliceConvert", sliceAndConcatExp);
        this.sbPerProcessType = sbPerProcessType;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, sbPerProcessType);
        int numOfSbPerProcessType = foundTags.size();
        // With no matching boxes this falls back to 1, which avoids dividing by zero and skips
        // slicing.
        numOfRequiredSlices = numOfSbPerProcessType > 0 ? ChipSettings.NUM_OF_PROCESS / numOfSbPerProcessType : 1;

        // A value of 1 or 0 leaves the input graph unchanged.
        NodeGraph outGraph = numOfRequiredSlices > 1 ? replaceAll(inGraph, sbPerProcessType) : inGraph;

        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        return new DMultiProcessSliceAndConcatParams(curNode, numOfRequiredSlices);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode,
                                      int dim, int shapeBoxNum, int totalNumOfShapeboxs) {

        // Each resulting box is a copy of the original box; the slice map, dimension and shape-box
        // counts are not used.
        DBox newNode = origNode.getDBox().copy();
        return newNode;
    }

}
