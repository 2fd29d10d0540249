/*
 * Second slice stage for ExpBoxes that reuses the generic add-slices conversion but bounds each
 * slice by a maximum total tensor size. The bound is derived from the L1 DSPA size minus a LUT
 * size allowance, and each slice holds a copy of the original ExpBox.
 */
package fenmeRa.converters.flns.exp.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.common.chip.ChipManager;
import dsp.common.chip.ChipSettings;
import dsp.common.chip.HwDescName;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.ExpBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DExpFlnSlicesForTensorMaxTotalSizeConversion extends DGenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ExpBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return  outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        ExpBox curNode = (ExpBox) sizeConstrainSliceInterface.getDBox();

        int l1Size = ChipSettings.L1_DSPA_SIZE;
        // The cap is half the L1 DSPA size, truncated by integer division, minus a LUT allowance
        // of 20 or 16 depending on the chip. For example, an L1 size of 1024 with an allowance of
        // 16 gives 512 - 16 = 496.
        int lutSize = ChipManager.chipName == HwDescName.LYNX ? 20 : 16;
        int maxTensorSize = (l1Size/2) - lutSize;

        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, maxTensorSize);
    }

    @Override
    protected ExpBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // Slices copy the original ExpBox. Here origNode is cast directly, while the parameters
        // above are built from getDBox().
        ExpBox expBox = new ExpBox((ExpBox) origNode);
        return expBox;
    }
}
