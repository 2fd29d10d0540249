/*
 * Converts a BatchNorm FLN node by running a fixed chain of graph stages through
 * sbConverterStage.execStep, each stage taking the graph the previous one returned. The first
 * stage turns the FLN node into a BatchNormOptSb, with an optional mask block after it. Reshapes,
 * dimension slices and two total-size slicing passes then break that block into smaller
 * BatchNormOptSb pieces. Last, the MaskSubTensor stages reshape, slice and convert the mask
 * blocks. The order matters because the BatchNorm stages search the graph for BatchNormOptSb
 * nodes, and those nodes are created by the first stage.
 */
package fenmeRa.converters.flns.batchnorm;

import fenmeRa.converters.flns.batchnorm.l2.BatchNormDummyConvertion;
import fenmeRa.converters.flns.batchnorm.l2.BatchNormFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.batchnorm.l2.BatchNormFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.batchnorm.l2.BatchNormFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.BatchNormOptSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import services.graph.basic.NodeGraph;

public class BatchNormFlnConvert extends FlnConverter2 {

    public BatchNormFlnConvert() {
        super("BatchNormFlnConvert");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {

        // This stage must run first: it creates the BatchNormOptSb nodes and mask blocks that
        // every later stage searches for.
        NodeGraph dummyConvert = sbConverterStage.execStep(new BatchNormDummyConvertion(), inGraph);

        /**
         * add reshapes to limit number of dims to 2
         */
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new BatchNormFlnReshapeBigNumOfDims(), dummyConvert);

        /**
         * split first dim for dims above maxDims
         */
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new BatchNormFlnSliceBigDimsConverter(), afterAddReshapeConvert);


        /**
         * split when the total size is bigger than maxTotalSize
         */
        //1st pass. default max total size
        NodeGraph afterAddSlicesForMaxTotalSizeConvert = sbConverterStage.execStep(new BatchNormFlnSlicesForTensorMaxTotalSizeConvertion(false), afterAddSlicesConvert);
        //2nd pass. slice by 8k
        afterAddSlicesForMaxTotalSizeConvert = sbConverterStage.execStep(new BatchNormFlnSlicesForTensorMaxTotalSizeConvertion(true), afterAddSlicesForMaxTotalSizeConvert);

        // The mask stages run only after all BatchNorm slicing passes, so they see the graph as
        // those passes left it.
        NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterAddSlicesForMaxTotalSizeConvert);
        NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);

        // The type to convert is given as the simple class name of MaskSubTensorForBigConvertorSb,
        // which is the mask block type the first stage inserts.
        NodeGraph outGraph = sbConverterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);

        return outGraph;
    }


    @Override
    public void setSbPerProcessType(){
        // Registers the BatchNormOptSb simple name through the base-class setter as the
        // per-process SB type for this converter.
        setSbPerProcessType(BatchNormOptSb.class.getSimpleName());
    }


}
