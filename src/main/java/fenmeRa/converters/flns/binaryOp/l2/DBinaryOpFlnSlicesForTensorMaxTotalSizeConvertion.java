/*
 * Slicing stage that splits BinaryOpBox nodes against a total tensor size limit, using the
 * inherited replaceAll with generic max-total-size parameters. getSlicesAndConcatsParams tightens
 * the limit when one input is SIMD-broadcast. getDBoxAfterSlices gives each slice a new box built
 * from the original.
 */
package fenmeRa.converters.flns.binaryOp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.common.Calc;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DBinaryOpFlnSlicesForTensorMaxTotalSizeConvertion extends DGenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryOpBox.class.getSimpleName());
        writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {

        BinaryOpBox curNode = (BinaryOpBox)sizeConstrainSliceInterface.getDBox();

        // simdBroadcastIndicator is read as one-based: a positive value k selects input k-1 as the
        // broadcast tensor, while 0 or less keeps the default limit.
        int simdBroadcastIndicator = curNode.getParamData("simdBroadcastIndicator").getInt();
        if (simdBroadcastIndicator > 0) {
            int totalSimdBroadcastTensorSize = Calc.vecProduct(curNode.getInPortData(simdBroadcastIndicator - 1).getShape());
            int vectorExponentIndicator = curNode.getParamData("vectorExponentIndicator").getInt();
            // The L1 budget is halved when a division LUT is present and halved again when vector
            // exponents are used; for example, a budget of 8192 with both gives 8192 / 2 / 2 =
            // 2048.
            int l1Size = ChipSettings.L1_DSPA_IFMAP_NOF_INSTANCES * ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE;
            l1Size = (curNode.getPortData("lut_div") != null) ? l1Size / 2 : l1Size;
            int factor = (vectorExponentIndicator > 0) ? 2 : 1;
            int memoryConstraint = l1Size / factor;
            // Only a broadcast tensor larger than the budget gets the explicit limit; otherwise
            // the default parameters apply.
            if (totalSimdBroadcastTensorSize > memoryConstraint) {

                return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, memoryConstraint);
            }
        }

        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    @Override
    protected BinaryOpBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Slice dimension and counts are not used, and each slice gets a new box built from the
        // original.
        BinaryOpBox binaryOpSb = new BinaryOpBox((BinaryOpBox)origNode, false);
        return binaryOpSb;
    }
}
