/*
 * Checks an average-pool fln. Input and output must be 8-bit with three or four dims of equal
 * rank, with matching channel count and axis list. Kernel sizes are bounded by 255, each padding
 * side must be smaller than its kernel, and the padded input must be no smaller than the kernel.
 * exec does not call super.exec, unlike the other validators in this package, so the generic
 * address, width and overlap checks do not run and checkInOutOverlap has no effect.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.AvgPoolNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.validation.FlnValidation;

public class AvgPoolValidation extends FlnValidation {

    public static final String ifmapName = AvgPoolNames.INSTANCE.getInputName();
    public static final String ofmapName = AvgPoolNames.INSTANCE.getOutputName();

    public AvgPoolValidation() {
        super();
    }

    @Override
    public void exec(
            FlnInfoLogic flnLogicInfo,
            boolean checkInOutOverlap
    ) {
        // get params from logicLayerInfo
        TensorDescFlp ifmapDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);
        network.parser.general.Validation.checkNbits(
                ifmapName,
                ifmapDesc,
                8
        );
        network.parser.general.Validation.checkNofDimsInRange(
                ifmapName, ifmapDesc, 3, 4);
        // Rank sets the layout: 4 dims are read as [B][H][W][C] and 3 dims as [H][W][C], and the
        // channel, H and W indices below all follow from this flag.
        boolean isBatchMode = ifmapDesc.getShape().size()==4;
        if (isBatchMode) {
            // [B][H][W][C]
            network.parser.general.Validation.checkDimInRange(
                    ifmapName, ifmapDesc, 0, 1, 1);
        }
        network.parser.general.Validation.checkMlSize(
                ifmapName,
                ifmapDesc,
                1
        );

        // get params from logicLayerInfo
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
        network.parser.general.Validation.checkNofDim(
                ofmapName, ofmapDesc, ifmapDesc.getShape().size());
        network.parser.general.Validation.checkMlSize(
                ofmapName,
                ofmapDesc,
                1
        );
        network.parser.general.Validation.checkNbits(
                ofmapName,
                ofmapDesc,
                8
        );

        // Channel count is compared on the physical shape, not the logical one: index 3 for four
        // dims, index 2 for three.
        int chDim = isBatchMode ? 3 : 2;
        network.parser.general.Validation.checkParamsEqual(
                "Ifmap channel",
                (int) ifmapDesc.getPhysicalShape().get(chDim),
                "Ofmap channel",
                (int) ofmapDesc.getPhysicalShape().get(chDim)
        );

        // make sure both axisLists are the same
        network.parser.general.Validation.checkParamsEqual(
                "Ifmap axis list",
                ifmapDesc.getAxisList(),
                "Ofmap axis list",
                ofmapDesc.getAxisList()
        );

        if (isBatchMode) {
            // [B][H][W][C]
            network.parser.general.Validation.checkDimInRange(
                    ofmapName, ofmapDesc, 0, 1, 1);
        }

        int kH = flnLogicInfo.getParam("kernelH").getInt();
        int kW = flnLogicInfo.getParam("kernelW").getInt();

        int zpHBot = flnLogicInfo.getParam("zpHLow").getInt();
        int zpHTop = flnLogicInfo.getParam("zpHTop").getInt();
        int zpWLeft = flnLogicInfo.getParam("zpWLeft").getInt();
        int zpWRight =flnLogicInfo.getParam("zpWRight").getInt();

        network.parser.general.Validation.checkParamSmaller("Kernel H", kH, 255.0);
        network.parser.general.Validation.checkParamSmaller("Kernel W", kW, 255.0);
        // The comparison is strict, so a kernel of 3 allows padding 0, 1 or 2 on each side, and a
        // kernel of 1 allows no padding.
        network.parser.general.Validation.checkParamsStrictlySmaller("Padding H Top", zpHTop, "Kernel H", kH);
        network.parser.general.Validation.checkParamsStrictlySmaller("Padding H Bot", zpHBot, "Kernel H", kH);
        network.parser.general.Validation.checkParamsStrictlySmaller("Padding W Left", zpWLeft, "Kernel W", kW);
        network.parser.general.Validation.checkParamsStrictlySmaller("Padding W Right", zpWRight, "Kernel W", kW);

        int hDim = isBatchMode ? 1 : 0;
        int wDim = isBatchMode ? 2 : 1;
        // Uses the physical H plus both paddings; for example H=1 with zpHTop=1 and zpHBot=1 gives
        // 3, which passes for kH=3.
        network.parser.general.Validation.checkParamsBiggerEqual(
                "H + padding in H", ifmapDesc.getPhysicalShape().get(hDim)+zpHBot+zpHTop, "kernel H", kH);
        network.parser.general.Validation.checkParamsBiggerEqual(
                "W + padding in W", ifmapDesc.getPhysicalShape().get(wDim)+zpWLeft+zpWRight, "kernel W", kW);
        network.parser.general.Validation.checkParamSmaller(
                "input H", (int) ifmapDesc.getPhysicalShape().get(hDim), 32767.0
        );

    }

}
