/*
 * Runs the binary-fused conversion as a chain of graph stages on sbConverterStage.
 * preProcessConvert feeds each stage's output graph into the next in a fixed order: wrap FlnSb
 * nodes as BinaryFusedSb, reshape, slice big dims, unite dims, slice for total size, then the mask
 * sub-tensor stages. perProcessConvert then expands each BinaryFusedSb into Mul and Add nodes.
 * setSbPerProcessType names BinaryFusedSb as the block type for that step.
 */
package fenmeRa.converters.flns.binaryFused;

import fenmeRa.converters.flns.binaryFused.l1.BinaryFusedConvertion;
import fenmeRa.converters.flns.binaryFused.l2.BinaryFusedDummyConvertion;
import fenmeRa.converters.flns.binaryFused.l2.BinaryFusedFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.binaryFused.l2.BinaryFusedFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.binaryFused.l2.BinaryFusedFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.flns.binaryFused.l2.BinaryFusedFlnUniteDimsAndSplitsToRemoveOnesConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import services.graph.basic.NodeGraph;

public class BinaryFusedFlnConvert extends FlnConverter2 {
    public BinaryFusedFlnConvert() {
        super("BinaryFusedFlnConvert");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // This stage must run first. Every later binary-fused stage looks for BinaryFusedSb nodes
        // by type name, and this stage is the one that creates them.
        NodeGraph dummyConvert = this.sbConverterStage.execStep(new BinaryFusedDummyConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = this.sbConverterStage.execStep(new BinaryFusedFlnReshapeBigNumOfDims(), dummyConvert);
        NodeGraph afterAddSlicesConvert = this.sbConverterStage.execStep(new BinaryFusedFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddUniteDims = this.sbConverterStage.execStep(new BinaryFusedFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
        NodeGraph afterAddSlicesForMaxTotalSizeConvert = this.sbConverterStage.execStep(new BinaryFusedFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);
        // The mask sub-tensor stages run after all binary-fused stages. The first stage puts a
        // MaskSubTensorForBigConvertorSb after a fused node when paddingInLastSimd is positive.
        NodeGraph maskSubTensorReshapeBigNumOfDims = this.sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterAddSlicesForMaxTotalSizeConvert);
        NodeGraph maskSubTensorFlnSliceBigDims = this.sbConverterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
        // It is given the simple name of MaskSubTensorForBigConvertorSb, the node type that the
        // first stage inserts.
        NodeGraph afterMaskSubTensorConvert = this.sbConverterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);
        return afterMaskSubTensorConvert;
    }

    @Override
    public void setSbPerProcessType() {
        // This name matches the type that BinaryFusedConvertion searches for in perProcessConvert.
        setSbPerProcessType(BinaryFusedSb.class.getSimpleName());
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        // At this point the fused nodes become plain Mul and Add blocks.
        NodeGraph afterFlnsbConvert = this.sbConverterStage.execStep(new BinaryFusedConvertion(), sbGraph);
        return afterFlnsbConvert;
    }
}
