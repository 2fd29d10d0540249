/*
 * Validates a fln with three inputs and one output, where each input may be a const or a dynamic
 * input. Every input must have the output's rank, with each dim equal to the output's or 1 for
 * broadcast. The output and any non-const input must pass checkSameMl, and dynamic inputs must
 * share the output's simd axis. Const inputs skip both the memory-line and simd checks.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.BinaryFusedNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.validation.FlnValidation;

public class BinaryFusedValidation extends FlnValidation {

    public static final String input0Name = BinaryFusedNames.INSTANCE.getInput0Name();
    public static final String input1Name = BinaryFusedNames.INSTANCE.getInput1Name();
    public static final String input2Name = BinaryFusedNames.INSTANCE.getInput2Name();
    public static final String outputName = BinaryFusedNames.INSTANCE.getOutputName();

    public BinaryFusedValidation() {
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
        TensorDescFlp in2Desc = flnLogicInfo.getConstOrInputDesc(input2Name);
        TensorDescFlp outDesc = flnLogicInfo.getOutput(outputName);

        // check in0, in1, in2 ML hold the same number of elements
        if (!in0Desc.getConstFlag()) {
            network.parser.general.Validation.checkSameMl(
                    input0Name,
                    in0Desc
            );
        }
        if (!in1Desc.getConstFlag()) {
            network.parser.general.Validation.checkSameMl(
                    input1Name,
                    in1Desc
            );
        }

        if (!in2Desc.getConstFlag()) {
            network.parser.general.Validation.checkSameMl(
                    input2Name,
                    in2Desc
            );
        }
        network.parser.general.Validation.checkSameMl(
                BinaryFusedNames.INSTANCE.getOutputName(),
                outDesc
        );

        // make sure the number of dims of in0 is the same as output
        network.parser.general.Validation.checkNofDim(
                input0Name, in0Desc, outDesc.getShape().size());
        // Broadcast rule per axis: input [1,8,16] against output [4,8,16] passes, while [2,8,16]
        // fails at axis 0; the same loop is repeated for in1 and in2.
        for (int i = 0 ; i < in0Desc.getShape().size() ; i++){
            int inSize = in0Desc.getShape().get(i);
            int outSize = outDesc.getShape().get(i);
            network.parser.general.Validation.exception((inSize == outSize) || (inSize == 1),
                                     "both input & output dim size should be equal if no b.cast");
        }
        // Rank equality is asserted again on the raw shape sizes, next to the checkNofDim call
        // above.
        network.parser.general.Validation.exception(in0Desc.getShape().size() == outDesc.getShape().size(),
                                 "both input & output shape size should be equal");
        // Holds the axis index returned by getSimdAxis, which is compared directly with the
        // output's simd axis below.
        int dimSizeInSimdIn0 = in0Desc.getSimdAxis();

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

        network.parser.general.Validation.checkNofDim(
                input2Name, in2Desc, outDesc.getShape().size());
        for (int i = 0 ; i < in2Desc.getShape().size() ; i++){
            int inSize = in2Desc.getShape().get(i);
            int outSize = outDesc.getShape().get(i);
            network.parser.general.Validation.exception((inSize == outSize) || (inSize == 1),
                                     "both input & output dim size should be equal if no b.cast");
        }
        network.parser.general.Validation.exception(in2Desc.getShape().size() == outDesc.getShape().size(),
                                 "both input & output shape size should be equal");
        int dimSizeInSimdIn1 = in1Desc.getSimdAxis();
        int dimSizeInSimdIn2 = in2Desc.getSimdAxis();
        int outSimdAxis = outDesc.getSimdAxis();

        // check simd axis equality >> in case both inputs are not consts (inputs are dynamic tensors)
        if (!in0Desc.getConstFlag() && !in1Desc.getConstFlag()) {
            network.parser.general.Validation.exception((dimSizeInSimdIn0 == outSimdAxis) && (dimSizeInSimdIn1 == outSimdAxis),
                    "both input & output dim size in simdAxis should be equal");
        }
        if (!in2Desc.getConstFlag()) {
            network.parser.general.Validation.exception(dimSizeInSimdIn2 == outSimdAxis,
                    "both input & output dim size in simdAxis should be equal");
        }

    }
}
