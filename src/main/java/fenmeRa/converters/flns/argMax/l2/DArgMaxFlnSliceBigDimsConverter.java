/*
 * Splits ArgMaxBox nodes whose dimensions exceed a size limit into several sliced ArgMaxBox
 * copies, running the inherited replaceAll over nodes of that type and writing the graph before
 * and after. For each node the base class takes its limits from getSlicesAndConcatsParams. It then
 * asks getDBoxAfterSlices for the box that follows each slice.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SliceBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * Slices arg max boxes whose dimensions are too large.
 */
public class DArgMaxFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {


    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // The largest dim size is the default for the node's padding, and the increment limit
        // comes from getMaxIncSize.
        return new DGenericSliceAndConcatParams(curNode, DGenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()), getMaxIncSize(curNode));
    }

    protected int getMaxIncSize(DSizeConstrainSliceInterface origNode) {
        ArgMaxBox argMaxSb = (ArgMaxBox) origNode;
        // When the input and output SIMD sizes differ, the increment limit is halved with integer
        // division: a limit of N gives N / 2.
        if (argMaxSb.getInPortData(0).getSimdSize() != argMaxSb.getOutPortData().getSimdSize()) {
            return DGenericSliceAndConcatParams.MAX_INC_SIZE / 2;
        }
        return DGenericSliceAndConcatParams.MAX_INC_SIZE;
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int boxNum, int totalNumOfBoxes) {
        ArgMaxBox argMaxSb = new ArgMaxBox((ArgMaxBox) sizeConstrainSliceInterface);

        // The new size along dim is read from the SliceBox that feeds this box's input port. That
        // size and half of it go to the copy: a slice of 10 passes 10 and 5, and a slice of 7
        // passes 7 and 3.
        int newSliceSize = ((SliceBox) sliceBoxList.get(((ArgMaxBox) sizeConstrainSliceInterface).getInPortName())).getOutPort().getShape().get(dim);
        argMaxSb.setSlicedSbCalcOutputParams(sliceBoxList, dim, boxNum, totalNumOfBoxes, newSliceSize, newSliceSize / 2);
        return argMaxSb;
    }
}
