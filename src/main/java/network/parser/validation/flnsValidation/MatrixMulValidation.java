/*
 * Checks a 2-D matrix multiply, M×K times K×N giving M×N. All three tensors must be 2-D and 8-bit
 * and have fixed serialization axes. The shared dimensions must agree, and the output width N is
 * range-checked.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.MatrixMulNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

//* Class: MatMul
//* This Class Does internal checks for FLN MatrixMul

public class MatrixMulValidation extends FlnValidation {

    public static final String input0Name = MatrixMulNames.INSTANCE.getInputName();
    public static final String input1Name = MatrixMulNames.INSTANCE.getInput1Name();
    public static final String outputName = MatrixMulNames.INSTANCE.getOutputName();
    /**
     * This limits input 1's dimension 1, which is N, in the last check.
     */
    private final int maxBiasSize = 4096;


    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        // Either operand may be a constant or a live input, but the result must be an output.
        TensorDescFlp input0Desc = flnLogicInfo.getConstOrInputDesc(MatrixMulNames.INSTANCE.getInputName());
        TensorDescFlp input1Desc = flnLogicInfo.getConstOrInputDesc(MatrixMulNames.INSTANCE.getInput1Name());
        TensorDescFlp outputDesc = flnLogicInfo.getOutput(MatrixMulNames.INSTANCE.getOutputName());

        // Number of dimensions checks
        Validation.checkNofDim(input0Name, input0Desc, 2);
        Validation.checkNofDim(input1Name, input1Desc, 2);
        Validation.checkNofDim(outputName, outputDesc, 2);

        // Serialization values checks
        List<Integer> axisListArr = new ArrayList<>(Arrays.asList(0, 1));
        // Both tensors use axis list (0, 1). Input 0 and the output pass axis 1 and input 1 passes
        // axis 0, so for the inputs this is the shared K axis.
        Validation.checkSerialization(input0Name, input0Desc, axisListArr, 1);
        Validation.checkSerialization(input1Name, input1Desc, axisListArr, 0);
        Validation.checkSerialization(outputName, outputDesc, axisListArr, 1);


        // Number of bits checks
        Validation.checkNbits(input0Name, input0Desc, 8);
        Validation.checkNbits(input1Name, input1Desc, 8);
        Validation.checkNbits(outputName, outputDesc, 8);

	/*
	let MKtensor0 = M x Ktensor0
	let KNtensor1 = Ktensor1 x N
	let MNoutput = M x Noutput

	Then Ktensor0 == Ktensor1
	Mtensor0 == Moutput
	Ntensor1 == Noutput
	*/
        List<Integer> input0AxisList = input0Desc.getShape();
        List<Integer> input1AxisList = input1Desc.getShape();
        // Example: input 0 of 3×5, input 1 of 5×7 and an output of 3×7 pass all three equality
        // checks.
        Validation.checkParamsEqual("Input 0 dim 1", input0AxisList.get(1),"Input 1 dim 0", input1AxisList.get(0));

        List<Integer> outputAxisList = outputDesc.getShape();
        Validation.checkParamsEqual("Input 0 dim 0", input0AxisList.get(0),"Output dim 0", outputAxisList.get(0));
        Validation.checkParamsEqual("Input 1 dim 1", input1AxisList.get(1),"Output dim 1", outputAxisList.get(1));

        Validation.checkDimInRange(input1Name, input1Desc, 1, 0, maxBiasSize);

    }
}
