/*
 * Sets up the same binary-op conversion on the box model. The stage order mirrors the block-model
 * converter and uses box-model variants for conversion, mask-sub-tensor slicing and conversion,
 * and binary-op slicing, while both reshape stages are shared with it. preProcessConvert chains
 * the six stages through sbConverterStage, each taking the previous result. perProcessConvert adds
 * one stage between duplicate-element insertion and placeholder removal, which routes the lookup
 * table through a copy into L1 memory. setSbPerProcessType names BinaryOpBox as the per-process
 * node type.
 */
package fenmeRa.converters.flns.binaryOp;

import fenmeRa.converters.flns.binaryOp.l1.DBinaryOpAddCopyL2ToL1ToLut;
import fenmeRa.converters.flns.binaryOp.l1.DBinaryOpFlnDuplicateElementConverter;
import fenmeRa.converters.flns.binaryOp.l2.BinaryOpFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.binaryOp.l2.DBinaryOpConvertion;
import fenmeRa.converters.flns.binaryOp.l2.DBinaryOpFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.binaryOp.l2.DBinaryOpFlnSlicesForTensorMaxTotalSizeConvertion;

import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.boxes.general.DMaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.newconverter.FlnConverter3;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;

import services.graph.basic.NodeGraph;

public class DBinaryOpFlnConvert extends FlnConverter3 {

    public DBinaryOpFlnConvert() {
        super("BinaryOpFln");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DBinaryOpConvertion(), inGraph);

        // This reshape stage is the block-model one, used here unchanged in the box-model chain.
        NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterFlnsbConvert);
        NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new DMaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
        NodeGraph afterMaskSubTensorConvert = sbConverterStage.execStep(new DMaskSubTensorConvert(MaskSubTensorForBigConvertorBox.class.getSimpleName()), maskSubTensorFlnSliceBigDims);

        // Slice convert
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new BinaryOpFlnReshapeBigNumOfDims(), afterMaskSubTensorConvert);
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new DBinaryOpFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddSlicesForMaxTotalSizeConvert = sbConverterStage.execStep(new DBinaryOpFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesConvert);

        return afterAddSlicesForMaxTotalSizeConvert;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        NodeGraph duplicateElementConvert = sbConverterStage.execStep(new DBinaryOpFlnDuplicateElementConverter(), sbGraph);
        // Runs after duplicate-element insertion, so it sees the binary-op boxes that stage
        // produced; boxes without lut data pass through it unchanged.
        NodeGraph addCopy = sbConverterStage.execStep(new DBinaryOpAddCopyL2ToL1ToLut(), duplicateElementConvert);
        // Placeholder removal comes last, so it also covers the lutPH and exponent placeholders
        // added by the copy stage.
        NodeGraph removePH = RemovePlaceHolder.replaceAll(addCopy);

        return removePH;
    }

    @Override

    public void setSbPerProcessType() {
        setSbPerProcessType(BinaryOpBox.class.getSimpleName());
    }
}
