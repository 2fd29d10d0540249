/*
 * Converter stage that runs the inherited slice-and-concat replacement on every
 * MaskSubTensorForBigConvertorBox, using the generic slice and concat parameters. For each shape
 * box produced after slicing, getDBoxAfterSlices returns a copy of the original box carrying a
 * process index, so the pieces are spread across the chip's processes.
 */
package converter.stages.boxes.general;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DMaskSubTensorFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {

    
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, MaskSubTensorForBigConvertorBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        return new DGenericSliceAndConcatParams( curNode);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode,
                                      int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // spread the slice boxes over the processes in turn
        int processIdx = shapeBoxNum % ChipSettings.NUM_OF_PROCESS;
        // shapeBoxNum cycles through the process indices: if NUM_OF_PROCESS were 4, shape boxes 0
        // to 5 would get 0, 1, 2, 3, 0, 1.
        MaskSubTensorForBigConvertorBox newNode = new MaskSubTensorForBigConvertorBox( (MaskSubTensorForBigConvertorBox)origNode, false);
        newNode.setProcessIdx(processIdx);
        return newNode;
    }
}
