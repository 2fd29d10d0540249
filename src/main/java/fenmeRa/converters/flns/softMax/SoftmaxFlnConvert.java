/*
 * Lowers softmax blocks in two phases by filling in the hooks of FlnConverter2, working on Sb
 * blocks rather than boxes. preProcessConvert chains six rewrites through
 * sbConverterStage.execStep, each taking the graph the previous one returned; the first three use
 * softmax stages and the last three use mask-sub-tensor stages. perProcessConvert passes the
 * result to SoftmaxConvertion. setSbPerProcessType names SoftMaxSb as the handled type.
 */
package fenmeRa.converters.flns.softMax;

import fenmeRa.converters.flns.softMax.l1.SoftmaxConvertion;
import fenmeRa.converters.flns.softMax.l2.SoftMaxDummyConvertion;
import fenmeRa.converters.flns.softMax.l2.SoftMaxFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.softMax.l2.SoftMaxFlnSliceHWDimConverter;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.SoftMaxSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import services.graph.basic.NodeGraph;

public class SoftmaxFlnConvert extends FlnConverter2 {

    /**
     * Registers under the name SoftmaxFlnConvert, the same name DSoftmaxFlnConvert uses.
     */
    public SoftmaxFlnConvert() {
        super("SoftmaxFlnConvert");
    }

    /**
     * The steps must stay in this order because each rewrites the graph returned by the previous
     * one, so the mask-sub-tensor stages work on the output of the softmax slicing.
     */
    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Step1: - Flatten data from N, C, .., W, R to N, C, .. (W-channel size * R)
        NodeGraph afterDummy = sbConverterStage.execStep(new SoftMaxDummyConvertion(), inGraph);
        //Reshape input_0
        NodeGraph afterReshapeInOut = sbConverterStage.execStep(new SoftMaxFlnReshapeBigNumOfDims(), afterDummy);
        // Step2: Slice each output channel into Window_C, out_ch/Window_C
        NodeGraph afterSliceBigDims = sbConverterStage.execStep(new SoftMaxFlnSliceHWDimConverter(), afterReshapeInOut);
        // Step3: apply new mask-op for > 4dims
        NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterSliceBigDims);
        // Step4: Slice the big dims of the mask-op
        NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
        // Step5: Convert to mask-op for 4 dims
        NodeGraph maskSubTensor = sbConverterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);
        // The result is the graph produced by MaskSubTensorConvert, built with the
        // MaskSubTensorForBigConvertorSb simple name.
        return maskSubTensor;
    }

    /**
     * Builds a fresh SoftmaxConvertion on each call and returns the graph its exec produces.
     */
    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        SoftmaxConvertion softmaxConvertion = new SoftmaxConvertion();
        NodeGraph softMaxGraph = softmaxConvertion.exec(sbGraph);
        return softMaxGraph;
    }

    /**
     * Uses the SoftMaxSb simple name, the same type SoftmaxConvertion looks for.
     */
    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(SoftMaxSb.class.getSimpleName());
    }
}
