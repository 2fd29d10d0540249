/*
 * Chains graph stages for nonlinear activation function nodes, each stage receiving the graph the
 * previous one returned. preProcessConvert turns the generic node into the specific block, then
 * runs mask sub-tensor stages for dim count and big dims, the mask conversion, and reshape and
 * slicing stages, ending with placeholder removal. perProcessConvert runs the stage that copies
 * the LUT to L1 and removes placeholders again. Both methods override the inherited converter
 * steps, and the per-process type is set from the NonLinActFuncBox class name.
 */
package fenmeRa.converters.flns.nonlinactfunc;

import fenmeRa.converters.flns.nonlinactfunc.l1.DNonLinActFuncCopyLutToL1Converter;
import fenmeRa.converters.flns.nonlinactfunc.l2.DNonLinActFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.nonlinactfunc.l2.DNonLinActFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.nonlinactfunc.l2.DNonLinActFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.flns.nonlinactfunc.l2.DNonLinActFuncConversion;

import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.boxes.general.DMaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;

import services.graph.basic.NodeGraph;

public class DNonLinActFuncFlnConvert extends FlnConverter3 {

    @Override
    public void setSbPerProcessType() {
        // The simple name of NonLinActFuncBox, not the class, is handed to the inherited setter.
        setSbPerProcessType(NonLinActFuncBox.class.getSimpleName());
    }

    public DNonLinActFuncFlnConvert() {
        super("NonLinFln");
    }


    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        //flnBox->sbNonLinActFunc
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DNonLinActFuncConversion(),inGraph);
        //sbNonLinActFunc->sbNonLinActFuncReshapeReduceNumOfDims
        NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(),afterFlnsbConvert);
        //sbNonLinActFuncReshapeReduceNumOfDims->sbNonLinActFuncReshapeSplitBigDims
        NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new DMaskSubTensorFlnSliceBigDimsConverter(),maskSubTensorReshapeBigNumOfDims);
        //sbNonLinActFuncReshapeSplitBigDims->maskBox
        NodeGraph afterMaskSubTensorConvert = sbConverterStage.execStep(new DMaskSubTensorConvert(MaskSubTensorForBigConvertorBox.class.getSimpleName()),maskSubTensorFlnSliceBigDims);
        //maskBox->sbNonLinActFuncReshape
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new DNonLinActFlnReshapeBigNumOfDims(),afterMaskSubTensorConvert);
        //sbNonLinActFuncReshape->sbNonLinActFuncSlices
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new DNonLinActFlnSliceBigDimsConverter(),afterAddReshapeConvert);
        //sbNonLinActFuncSlices->sbNonLinActFuncSlicesForMaxTotalSize
        NodeGraph afterAddSlicesForMaxTotalSize = sbConverterStage.execStep(new DNonLinActFlnSlicesForTensorMaxTotalSizeConvertion(),afterAddSlicesConvert);
        //remove place holders
        NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);
        // Placeholder removal is called directly through DRemovePlaceHolder.replaceAll, not run as
        // an execStep stage like the steps before it.
        return removePH;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph boxGraph) {
        // This per-process pass contains a single conversion stage before cleanup.
        NodeGraph afterCopyLutToL1Converter= sbConverterStage.execStep(new DNonLinActFuncCopyLutToL1Converter(),boxGraph);
        // Placeholders are removed after the copy stage in the same way as at the end of
        // preProcessConvert.
        NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterCopyLutToL1Converter);
        return removePH;
    }

}
