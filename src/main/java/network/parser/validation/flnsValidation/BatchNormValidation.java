/*
 * Validates a batch-norm fln after the generic checks. Gamma and beta must be consts with one
 * shared shape and serialization and the input's rank. Their memory lines must hold all their
 * elements. All four tensors share one bit width, and gamma may differ from the input only on axes
 * where its size is 1.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.BatchNormName;

import dsp.common.Calc;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.validation.FlnValidation;

public class BatchNormValidation extends FlnValidation {

    public static final String inputName = BatchNormName.INSTANCE.getInputName();
    /**
     * Gamma and beta are looked up by these literal keys rather than through BatchNormName.
     */
    public static final String alphaName = "gamma";
    public static final String betaName = "beta";
    public static final String outputName = BatchNormName.INSTANCE.getOutputName();

    public BatchNormValidation() {
        super();
    }

    @Override
    public void exec(
            FlnInfoLogic flnLogicInfo,
            boolean checkInOutOverlap
    ) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        // Check sizes

        // get params from logicLayerInfo
        TensorDescFlp inputDesc = flnLogicInfo.getConstOrInputDesc(inputName);
        TensorDescFlp alphaDesc = flnLogicInfo.getConstOrInputDesc(alphaName);
        TensorDescFlp betaDesc = flnLogicInfo.getConstOrInputDesc(betaName);
        TensorDescFlp outputDesc = flnLogicInfo.getOutput(outputName);

        // make sure alpha and beta shapes are the same
        network.parser.general.Validation.exception(
                alphaDesc.getShape().equals(betaDesc.getShape()), "alpha and beta should have the same shape");

        // make sure the number of dims of alpha/beta is the same as input
        network.parser.general.Validation.checkNofDim(
                alphaName, alphaDesc, inputDesc.getShape().size());

        // make sure alpha serialization is the same as beta
        network.parser.general.Validation.checkSerialization(
                alphaName, alphaDesc, betaDesc.getAxisList(), betaDesc.getSimdAxis());

        // check alpha and beta ML hold all of their elements
        network.parser.general.Validation.checkMlSize(
                alphaName, alphaDesc, Calc.vecProduct(alphaDesc.getShape()));
        network.parser.general.Validation.checkMlSize(
                betaName, betaDesc, Calc.vecProduct(betaDesc.getShape()));

        // Every tensor is held to the larger of the input and output widths, so input and output
        // must already agree: input 8 with output 16 gives 16, and the 8-bit input then fails.
        int maxNbits = Math.max(inputDesc.getNBits(), outputDesc.getNBits());
        network.parser.general.Validation.checkNbits(
                inputName, inputDesc, maxNbits
        );
        network.parser.general.Validation.checkNbits(
                outputName, outputDesc, maxNbits
        );
        network.parser.general.Validation.checkNbits(
                alphaName, alphaDesc, maxNbits
        );
        network.parser.general.Validation.checkNbits(
                betaName, betaDesc, maxNbits
        );

        network.parser.general.Validation.exception(
                alphaDesc.getConstFlag() && betaDesc.getConstFlag(), "alpha and beta should be consts - does not support dynamic tensors");

        // check input & output ML hold one dim
        network.parser.general.Validation.checkMlSize(
                inputName,
                inputDesc,
                1
        );
        network.parser.general.Validation.checkMlSize(
                outputName,
                outputDesc,
                1
        );

        // every broadcast dim of the const must have size 1
        int nofAxises = inputDesc.getShape().size();
        // Only gamma's shape is walked, since beta equals it by the earlier check. Example: input
        // [8,8,64] with gamma [1,1,64] passes because axes 0 and 1 are 1, while gamma [2,8,64] is
        // rejected at axis 0.
        int nofBroadcastAxises = 0;
        for (int axis = 0 ; axis < nofAxises ; axis++) {
            int curDimInput = inputDesc.getShape().get(axis);
            int curDimMulConst = alphaDesc.getShape().get(axis);
            if (curDimInput != curDimMulConst) {
                network.parser.general.Validation.exception(
                        (curDimMulConst == 1), "shape of const is illegal");
                nofBroadcastAxises++;
            }
        }
    }

}
