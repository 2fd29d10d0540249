/*
 * Sets up the binary-op conversion on the block model as two chains of stages. preProcessConvert
 * runs six stages through sbConverterStage, and each stage takes the graph returned by the one
 * before. The chain first converts binary-op nodes. Next it reshapes, slices and converts
 * mask-sub-tensor nodes. Last it reshapes and slices the binary ops for large dimensions and for a
 * maximum total tensor size. perProcessConvert inserts duplicate-element nodes and then replaces
 * placeholders, and setSbPerProcessType names BinaryOpSb as the per-process block type.
 */
package fenmeRa.converters.flns.binaryOp;

import fenmeRa.converters.flns.binaryOp.l1.BinaryOpFlnDuplicateElementConverter;
import fenmeRa.converters.flns.binaryOp.l2.BinaryOpConvertion;
import fenmeRa.converters.flns.binaryOp.l2.BinaryOpFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.binaryOp.l2.BinaryOpFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.binaryOp.l2.BinaryOpFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.BinaryOpSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import services.graph.basic.NodeGraph;

public class BinaryOpFlnConvert extends FlnConverter2 {

    public BinaryOpFlnConvert() {
        super("BinaryOpFln");
    }

	@Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new BinaryOpConvertion(), inGraph);

        // Mask-sub-tensor handling runs after BinaryOpConvertion and before the binary-op slicing,
        // so the slice stages see the graph as this conversion leaves it.
        NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterFlnsbConvert);
        NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
        NodeGraph afterMaskSubTensorConvert = sbConverterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);

        // Slice convert
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new BinaryOpFlnReshapeBigNumOfDims(), afterMaskSubTensorConvert);
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new BinaryOpFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        // The split by maximum total size runs last, on a graph already cut along big dimensions.
        NodeGraph afterAddSlicesForMaxTotalSizeConvert = sbConverterStage.execStep(new BinaryOpFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesConvert);

        return afterAddSlicesForMaxTotalSizeConvert;
    }
	
	 @Override
     public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        NodeGraph duplicateElementConvert = sbConverterStage.execStep(new BinaryOpFlnDuplicateElementConverter(), sbGraph);
        // Placeholder removal comes after the duplicate-element stage, so it also covers the
        // lut_div placeholders that stage adds.
        NodeGraph removePH = RemovePlaceHolder.replaceAll(duplicateElementConvert);

         return removePH;
     }
	 
	@Override

    public void setSbPerProcessType() {
        // The type is passed as the class's simple name, so renaming BinaryOpSb changes the string
        // given here.
        setSbPerProcessType(BinaryOpSb.class.getSimpleName());
    }
}
