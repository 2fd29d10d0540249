/*
 * Validates a two-input elementwise fln. The output must pass checkSameMl, and each input must
 * have the output's rank with every dim equal or 1. Dynamic inputs must share the output's simd
 * axis unless their shape is all ones. When the op type is Equal, input and output must be 8-bit.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.BinaryNames;

import dsp.common.Calc;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.validation.FlnValidation;

public class BinaryOpValidation extends FlnValidation {

    public static final String input0Name = BinaryNames.INSTANCE.getInput0Name();
    public static final String input1Name = BinaryNames.INSTANCE.getInput1Name();
    public static final String outputName = BinaryNames.INSTANCE.getOutputName();
    public static final String binaryOpTypeName = "binaryOpType";

    public BinaryOpValidation() {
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
        TensorDescFlp in0Desc = flnLogicInfo.getConstOrInputDesc(input0Name);
        TensorDescFlp in1Desc = flnLogicInfo.getConstOrInputDesc(input1Name);
        TensorDescFlp outDesc = flnLogicInfo.getOutput(outputName);

        // check output ML hold the same number of elements
        network.parser.general.Validation.checkSameMl(
                outputName,
                outDesc
        );

        // make sure the number of dims of in0 is the same as output
        network.parser.general.Validation.checkNofDim(
                input0Name, in0Desc, outDesc.getShape().size());
        // Example: input [1,32] against output [16,32] passes as a broadcast on axis 0, while
        // [8,32] fails.
        for (int i = 0 ; i < in0Desc.getShape().size() ; i++){
            int inSize = in0Desc.getShape().get(i);
            int outSize = outDesc.getShape().get(i);
            network.parser.general.Validation.exception((inSize == outSize) || (inSize == 1),
                    "both input & output dim size should be equal if no b.cast");
        }
        network.parser.general.Validation.exception(in0Desc.getShape().size() ==
                                 outDesc.getShape().size(),
                "both input & output shape size should be equal");
        // Simd axes are read here but compared only in the both-dynamic case below.
        int simdAxisInput0 = in0Desc.getSimdAxis();
        network.parser.general.Validation.checkNofDim(
                input1Name, in1Desc, outDesc.getShape().size());
        for (int i = 0 ; i < in1Desc.getShape().size() ; i++){
            int inSize = in1Desc.getShape().get(i);
            int outSize = outDesc.getShape().get(i);
            network.parser.general.Validation.exception((inSize == outSize) || (inSize == 1),
                                     "both input & output dim size should be equal if no b.cast");
        }
        network.parser.general.Validation.exception(in1Desc.getShape().size() == outDesc.getShape().size(),
                                 "both input & output shape size should be equal");
        int simdAxisInput1 = in1Desc.getSimdAxis();
        int outSimdAxis = outDesc.getSimdAxis();


        // check simd axis equality >> in case both inputs are not consts (inputs are dynamic tensors)
        if (!in0Desc.getConstFlag() && !in1Desc.getConstFlag()) {
            // for the case where input0 is not const dim shape
            if (!Calc.isAllEqualTo(in0Desc.getShape(), 1)) {
                network.parser.general.Validation.exception((simdAxisInput0 == outSimdAxis),
                        "input0 & output simdAxis should be equal");
            }

            // for the case where input1 is not const dim shape
            if (!Calc.isAllEqualTo(in1Desc.getShape(), 1)) {
                network.parser.general.Validation.exception((simdAxisInput1 == outSimdAxis),
                        "input1 & output simdAxis should be equal");
            }
        }

        // The op type string must equal "Equal" exactly, case included; every other type skips the
        // 8-bit rule.
        if (flnLogicInfo.getParam(binaryOpTypeName).getString().equals("Equal"))
        {
            network.parser.general.Validation.exception((in0Desc.getNBits() == 8) &&
                            (in1Desc.getNBits() == 8) && (outDesc.getNBits() == 8),
                                                        "both input & output support only 8bit!");
        }
    }
}
