/*
 * Lowers softmax nodes in two phases by filling in the hooks of FlnConverter3. preProcessConvert
 * runs six rewrites through sbConverterStage.execStep in a fixed chain, each taking the graph the
 * previous one returned; the first three use softmax stages and the last three use mask-sub-tensor
 * stages. perProcessConvert then hands the graph to DSoftmaxConvertion. setSbPerProcessType
 * records the SoftMaxBox simple name as the type this converter handles.
 */
package fenmeRa.converters.flns.softMax;

import fenmeRa.converters.flns.softMax.l1.DSoftmaxConvertion;
import fenmeRa.converters.flns.softMax.l2.DSoftMaxDummyConvertion;
import fenmeRa.converters.flns.softMax.l2.DSoftMaxFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.softMax.l2.DSoftMaxFlnSliceHWDimConverter;

import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.boxes.general.DMaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.newconverter.FlnConverter3;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.SoftMaxBox;

import services.graph.basic.NodeGraph;

public class DSoftmaxFlnConvert extends FlnConverter3 {

    /**
     * Registers under the name SoftmaxFlnConvert, the same name the SbData-based SoftmaxFlnConvert
     * passes to its base class.
     */
    public DSoftmaxFlnConvert() {
        super("SoftmaxFlnConvert");
    }

    /**
     * The order of the steps matters because each one rewrites the graph returned by the one
     * before it, so the mask-sub-tensor stages only see what the softmax reshape and slice stages
     * produced.
     */
    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Step1: - Flatten data from N, C, .., W, R to N, C, .. (W-channel size * R)
        NodeGraph afterDummy = sbConverterStage.execStep(new DSoftMaxDummyConvertion(), inGraph);
        //Reshape input_0
        NodeGraph afterReshapeInOut = sbConverterStage.execStep(new DSoftMaxFlnReshapeBigNumOfDims(), afterDummy);
        // Step2: Slice each output channel into Window_C, out_ch/Window_C
        NodeGraph afterSliceBigDims = sbConverterStage.execStep(new DSoftMaxFlnSliceHWDimConverter(), afterReshapeInOut);
        // Step3: apply new mask-op for > 4dims
        NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterSliceBigDims);
        // Step4: Slice the big dims of the mask-op
        NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new DMaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
        // Step5: Convert to mask-op for 4 dims
        NodeGraph maskSubTensor = sbConverterStage.execStep(new DMaskSubTensorConvert(MaskSubTensorForBigConvertorBox.class.getSimpleName()), maskSubTensorFlnSliceBigDims);
        // The result is the graph returned by DMaskSubTensorConvert, which is built with the
        // MaskSubTensorForBigConvertorBox simple name.
        return maskSubTensor;
    }

    /**
     * Builds a fresh DSoftmaxConvertion on each call and returns whatever its exec returns.
     */
    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph){
        DSoftmaxConvertion softmaxConvertion = new DSoftmaxConvertion();
        NodeGraph softMaxGraph = softmaxConvertion.exec(sbGraph);
        return softMaxGraph;
    }

    /**
     * Uses the SoftMaxBox simple name, which is also the type DSoftmaxConvertion searches for.
     */
    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(SoftMaxBox.class.getSimpleName());
    }
}
