/*
 * Builds the SB graph for nonlinear activation FLNs by running a fixed chain of graph passes under
 * one ConverterStage. Each pass takes the previous pass's output. The chain first turns FlnSb
 * boxes into NonLinActFuncSb plus optional mask boxes. It then reshapes, slices and converts the
 * mask boxes, and reshapes, slices, unites and size-slices the nonlinear boxes. Finally it removes
 * placeholders and stores the result in the inherited sbGraph field.
 */
package converter.stages.fln.nonlinearactfunc;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class NonLinActFuncFlnConvert extends FlnConverter {
    /**
     * This value is used both as the FLN name and as the prefix of the debug stage name.
     */
    public static final String curStageName = "NonLinActFuncFlnConvert";

    @Override
    public String getFlnName() {
        return curStageName;
    }

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        // Stage names follow the pattern NonLinActFuncFlnConvert_genSbGraph, and that name also
        // names the debug subdirectory.
        ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");

        // Create debug dir
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        // The stage directory is joined under the current debug dir before any graph is written,
        // so both the input and output dumps go there.
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(inGraph);

        // This pass must come first, because it creates the NonLinActFuncSb and
        // MaskSubTensorForBigConvertorSb boxes that every later pass looks for.
        NodeGraph afterFlnsbConvert = converterStage.execStep
                (new NonLinActFuncConvertion(), inGraph);

        NodeGraph maskSubTensorReshapeBigNumOfDims = converterStage.execStep
                (new MaskSubTensorReshapeBigNumOfDims(), afterFlnsbConvert);

        // The mask reshape and slice passes run before MaskSubTensorConvert, since that pass
        // converts the mask boxes these two steps work on.
        NodeGraph maskSubTensorFlnSliceBigDims = converterStage.execStep
                (new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);

        // Convert all MaskSubTensorSb to Sb that correspond to the supported operations
        NodeGraph afterMaskSubTensorConvert = converterStage.execStep
                (new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);


        // Insert Reshapes
        NodeGraph afterAddReshapeConvert = converterStage.execStep
                (new NonLinActFlnReshapeBigNumOfDims(), afterMaskSubTensorConvert);

        // Split big dimensions
        NodeGraph afterAddSlicesConvert = converterStage.execStep
                (new NonLinActFlnSliceBigDimsConverter(), afterAddReshapeConvert);

        // Unite unitable dims
        NodeGraph afterAddUniteDims = converterStage.execStep
                (new NonLinActFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);

        // Split tensors that are larger than the maximum total size
        NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep
                (new NonLinActFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);

        // Remove place holders
        NodeGraph removePH = RemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);

        // The final graph goes into the inherited sbGraph field; this method returns nothing.
        sbGraph = removePH;
        converterStage.writeOutGraph(sbGraph);
    }
}
