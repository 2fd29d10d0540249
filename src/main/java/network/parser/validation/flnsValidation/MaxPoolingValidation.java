/*
 * Checks a max pooling layer: an 8-bit input of rank 3 (H, W, C), or rank 4 with a leading batch
 * of 1. It then checks the channel axis and channel match, the kernel area, and paddings strictly
 * smaller than the kernel. Finally, padded height and width must each cover at least one kernel
 * window, and the input height must stay under 32767.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.MaxPoolingNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

// Fln - Max pooling
public class MaxPoolingValidation extends FlnValidation {

    public static final String inputName = MaxPoolingNames.INSTANCE.getInputName();
    public static final String outputName = MaxPoolingNames.INSTANCE.getOutputName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        TensorDescFlp ifmapDesc = flnLogicInfo.getInput(inputName);
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(outputName);

        Validation.checkNbits(inputName, ifmapDesc, 8);

        Validation.checkNofDimsInRange(inputName, ifmapDesc, 3,4);
        // Rank is checked as 3 or 4 first, so a 4-D shape is the batched case, and its batch must
        // be exactly 1.
        boolean isBatchMode = ifmapDesc.getShape().size() == 4;
        if (isBatchMode) {
            Validation.checkDimInRange(inputName, ifmapDesc, 0, 1, 1);
        }
        // The channel axis is always last, so indexes shift by one when batched.
        int chDim = isBatchMode ? 3 : 2;
        Validation.checkSimdAxis(inputName, ifmapDesc, (int)ifmapDesc.getAxisList().get(chDim));

        // Channels are compared on the physical shape of input and output.
        Validation.checkParamsEqual("ifmap channel", ifmapDesc.getPhysicalShape().get(chDim),"ofmap channel",ofmapDesc.getPhysicalShape().get(chDim));

        int kH= flnLogicInfo.getParam("kernelH").getInt();
        int kW= flnLogicInfo.getParam("kernelW").getInt();

        int zpHTop = flnLogicInfo.getParam("zpHTop").getInt();
        int zpHBot = flnLogicInfo.getParam("zpHLow").getInt();
        int zpWLeft = flnLogicInfo.getParam("zpWLeft").getInt();

        int zpWRight = flnLogicInfo.getParam("zpWRight").getInt();

        // kH*kW must stay below 65535.
        Validation.checkParamSmaller("KernelH*KernelW",kH*kW, Math.pow(2,16)-1);

        Validation.checkParamsStrictlySmaller("Padding H Top",zpHTop,"Kernel H", kH);
        Validation.checkParamsStrictlySmaller("Padding H Bot",zpHBot,"Kernel H", kH);
        Validation.checkParamsStrictlySmaller("Padding W Left",zpWLeft,"Kernel W", kW);
        Validation.checkParamsStrictlySmaller("Padding W Right",zpWRight,"Kernel W", kW);

        int hDim = isBatchMode ? 1 : 0;
        int wDim = isBatchMode ? 2 : 1;

        // Example: H = 4 with top and bottom padding of 1 gives 6, which fails for kH = 7.
        Validation.checkParamsBiggerEqual("H + padding in H", ifmapDesc.getPhysicalShape().get(hDim)+zpHBot+zpHTop,"kernel H",kH);
        Validation.checkParamsBiggerEqual("W + padding in W", ifmapDesc.getPhysicalShape().get(wDim)+zpWLeft+zpWRight,"kernel W",kW);

        Validation.checkParamSmaller("input H",ifmapDesc.getPhysicalShape().get(hDim), 32767);

    }
}
