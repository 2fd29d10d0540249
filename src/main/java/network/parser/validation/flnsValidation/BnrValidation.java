/*
 * Restricts a fln to one fixed layout after the generic checks. The input must be 8-bit and
 * three-dimensional, with simd axis 2 and axis list 0,1,2. Input and output exp arrays must each
 * have length 1, and the output must be 8-bit.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.AvgPoolNames;
import const_names.flns.BatchNormName;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;

import network.parser.validation.FlnValidation;

public class BnrValidation extends FlnValidation {

    public static final String ifmapName = BatchNormName.INSTANCE.getInputName();
    public static final String ofmapName = BatchNormName.INSTANCE.getOutputName();
    public static final String alphaName = "gamma";
    public static final String betaName = "beta";
    public static final String reluThHighName = AvgPoolNames.INSTANCE.getInputName();

    public BnrValidation() {
        super();
    }

    @Override
    public void exec(
            FlnInfoLogic flnLogicInfo,
            boolean checkInOutOverlap
    ) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        // get params from logicLayerInfo
        TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);

        // make sure input and output layout are supported
        network.parser.general.Validation.exception(
                (ifmapDesc.getNBits() == 8), "BatchNorm supports only 8-bit");
        network.parser.general.Validation.exception(
                (ifmapDesc.getShape().size() == 3), "BatchNorm input needs to be 3 dimensional (HWC)");
        network.parser.general.Validation.exception(
                (ifmapDesc.getSimdAxis() == 2), "BatchNorm input needs to have C axis in simd");
        network.parser.general.Validation.exception(
                (ifmapDesc.getSimdAxis() == 2), "SimdAxis currently only 2 supported");
        // List.equals compares elements in order, so only the exact order 0,1,2 passes and [0,2,1]
        // fails.
        network.parser.general.Validation.exception(
                (ifmapDesc.getAxisList().equals(Arrays.asList(0, 1, 2))), "Only (0,1,2) AxisList curretly supported");
        // getExp returns an array, and both input and output must have exactly one entry.
        network.parser.general.Validation.exception(
                (ifmapDesc.getExp().length == 1), "Exp length of input greater than 1, not allowed");
        network.parser.general.Validation.exception(
                (ofmapDesc.getExp().length == 1), "Exp length of output greater than 1, not allowed");
        network.parser.general.Validation.checkNbits(
                ofmapName,
                ofmapDesc,
                8
        );


    }

}
