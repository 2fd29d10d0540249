package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BinaryOpSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.chip.ChipSettings;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * Slices BinaryOpSb boxes whose tensors exceed the maximal total size,
 * with a tighter limit for a simd-broadcast input that does not fit in L1.
 */
public class BinaryOpFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

    public BinaryOpFlnSlicesForTensorMaxTotalSizeConvertion() {
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryOpSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * In case we have simdBroadcastIndicator and one of the broadcast inputs is too big,
     * then we apply the slice for that particular input.
     */
    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        BinaryOpSb curNode = (BinaryOpSb) sizeConstrainSliceInterface.getShapeBox();
        int simdBroadcastIndicator = curNode.getParamData("simdBroadcastIndicator").getInt();

        if (simdBroadcastIndicator > 0) {
            // Indicator 1 or 2 selects in port 0 or 1. Only the mantissa's total size is counted.
            int totalSimdBroadcastTensorSize = curNode.getInPortData(simdBroadcastIndicator - 1).getMant().getTotalSize();
            int vectorExponentIndicator = curNode.getParamData("vectorExponentIndicator").getInt();

            // check if slice for big size is needed
            int l1Size = ChipSettings.L1_DSPA_SIZE;
            // The L1 budget is halved when a lut is present, and halved again with a vector
            // exponent. For example, an L1 size of 1024 with both gives a limit of 256.
            l1Size = curNode.getPortData("lut_div") != null ? (l1Size / 2) : l1Size;
            int factor = vectorExponentIndicator > 0 ? 2 : 1;
            int memoryConstraint = l1Size / factor;

            // Only a size strictly above the limit gets the tighter limit. A size equal to the
            // limit still fits.
            if (totalSimdBroadcastTensorSize > memoryConstraint) {
                return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, memoryConstraint);
            }
        }
        // Default parameters, with no broadcast-specific limit.
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Each slice starts as a copy of the original box.
        BinaryOpSb binaryOpSb = new BinaryOpSb((BinaryOpSb) origNode);
        return binaryOpSb;
    }
}
