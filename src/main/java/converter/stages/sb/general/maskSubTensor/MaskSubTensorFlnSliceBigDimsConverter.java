/*
 * Splits oversized MaskSubTensorForBigConvertorSb nodes into slices using the generic
 * slice-and-concat conversion. This class configures that conversion with
 * GenericSliceAndConcatParams and a factory for the per-slice nodes, each a copy of the original
 * with its own process index.
 */
package converter.stages.sb.general.maskSubTensor;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.chip.ChipSettings;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class MaskSubTensorFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {
    public MaskSubTensorFlnSliceBigDimsConverter(){};

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, MaskSubTensorForBigConvertorSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Slice and concat parameters come from the generic implementation with no node-specific
     * changes.
     */
    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode){
        return new GenericSliceAndConcatParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
                                              SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum,
                                              int totalNumOfShapboxs) {
        // Process indexes are assigned round robin by slice number, so with N processes slice N
        // gets index 0 again.
        int processIdx = shapeBoxNum % ChipSettings.NUM_OF_PROCESS;
        MaskSubTensorForBigConvertorSb newNode = new MaskSubTensorForBigConvertorSb((MaskSubTensorForBigConvertorSb) origNode);
        newNode.setProcessIdx(processIdx);
        return newNode;
    }

}
