/*
 * Lowers a FlnBox exp operation to basic boxes in two phases inherited from FlnConverter3.
 * preProcessConvert chains seven stages through sbConverterStage.execStep, each stage taking the
 * graph the previous one returned. The FlnBox becomes an ExpBox with an optional mask, then the
 * mask boxes and ExpBoxes are reshaped and sliced, and placeholders are stripped.
 * perProcessConvert then breaks each ExpBox down into LUT copies, two LUT lookups and a
 * multiplication. The stage order matters because the reshape and slice stages search for ExpBox
 * and mask box types that exist only after DExpConversion has run.
 */
package fenmeRa.converters.flns.exp;

import fenmeRa.converters.flns.exp.l1.DExpFlnBreakdownConverter;
import fenmeRa.converters.flns.exp.l2.DExpConversion;
import fenmeRa.converters.flns.exp.l2.DExpFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.exp.l2.DExpFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.exp.l2.DExpFlnSlicesForTensorMaxTotalSizeConversion;

import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.boxes.general.DMaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import dsp.etdmodel.newboxes.boxes.ExpBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;

import services.graph.basic.NodeGraph;

public class DExpFlnConvert extends FlnConverter3 {
    public DExpFlnConvert() {
        super("ExpFln");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        NodeGraph afterFlnBoxConvert = sbConverterStage.execStep(new DExpConversion(), inGraph);
        NodeGraph maskSubTensorReshapeBigNumOfDims =
                sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterFlnBoxConvert);
        NodeGraph maskSubTensorFlnSliceBigDims =
                sbConverterStage.execStep(new DMaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
        NodeGraph afterMaskSubTensorConvert =
                sbConverterStage.execStep(new DMaskSubTensorConvert(MaskSubTensorForBigConvertorBox.class.getSimpleName()),
                        maskSubTensorFlnSliceBigDims);
        NodeGraph afterAddReshapeConvert =
                sbConverterStage.execStep(new DExpFlnReshapeBigNumOfDims(), afterMaskSubTensorConvert);
        NodeGraph afterAddSlicesConvert =
                sbConverterStage.execStep(new DExpFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddSlicesForMaxTotalSizeConvert =
                sbConverterStage.execStep(new DExpFlnSlicesForTensorMaxTotalSizeConversion(), afterAddSlicesConvert);

        // Placeholder boxes left by the replacement subgraphs of all the earlier stages are
        // removed once, after the whole chain.
        NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSizeConvert);
        return removePH;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph boxGraph) {
        NodeGraph afterBreakdownConverter =
                sbConverterStage.execStep(new DExpFlnBreakdownConverter(), boxGraph);
        NodeGraph removePH =
                DRemovePlaceHolder.replaceAll(afterBreakdownConverter);
        return removePH;
    }

    /**
     * Names ExpBox as the per-process box type, the same box that DExpFlnBreakdownConverter
     * replaces in perProcessConvert.
     */
    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(ExpBox.class.getSimpleName());
    }


}
