/*
 * Validates a first-layer quantized convolution. It checks constant 4-D coefficients of 2, 4 or 8
 * bits on the layout's ML axis, a 1-D bias, a 3-D 8-bit input with a fixed serialization, and a
 * 3-D output of 8 or 16 bits. It then checks the padded shapes and parameters against kernel-based
 * rules, channel and kernel ranges, square kernels and strides, and channel agreement with the
 * coefficients. Finally it runs ConvQReluQValidation's tightness check, which only logs warnings.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.FirstConvNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.validation.FlnValidation;
import network.parser.validation.GeneralValidation;

import static dsp.common.enums.TensorLayout.C_H_W;
import static java.util.Arrays.asList;
import static network.parser.general.Validation.checkMlAxis;
import static network.parser.general.Validation.checkNbits;
import static network.parser.general.Validation.checkNofDim;
import static network.parser.general.Validation.checkParamInRange;
import static network.parser.general.Validation.checkSerialization;
import static network.parser.general.Validation.exception;

public class FirstConvQReluQValidation extends FlnValidation {
  public final static String coeffName = FirstConvNames.INSTANCE.getCoeffName();
  public final static String biasName = FirstConvNames.INSTANCE.getBiasName();
  public final static String ifmapName = FirstConvNames.INSTANCE.getInputName();
  public final static String ofmapName = FirstConvNames.INSTANCE.getOutputName();
  public final static String reluThHighName = FirstConvNames.INSTANCE.getReluThHighName();
  private static final int ifmapPortIdx = 0, weightsPortIdx = 1, biasPortIdx = 2;

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);
    TensorDescFlp coeffDesc = flnLogicInfo.getConst(coeffName).getDesc();
    checkNofDim(coeffName, coeffDesc, 4);
    int expectedMlAxis = coeffDesc.getTensorLayout().equals(C_H_W) ? 0 : 3;
    checkMlAxis(coeffName, coeffDesc, expectedMlAxis);
    checkNbits(coeffName, coeffDesc, asList(2, 4, 8));

    TensorDescFlp biasDesc = flnLogicInfo.getConst(biasName).getDesc();
    checkNofDim(biasName, biasDesc, 1);

    TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
    checkNofDim(ifmapName, ifmapDesc, 3);
    checkNbits(ifmapName, ifmapDesc, 8);
    // C_H_W expects axis order (2,1,0) with SIMD axis 2. Any other layout expects (1,0,2) with
    // SIMD axis 1.
    List<Integer> expectedIfmapAxisOrder = ifmapDesc.getTensorLayout().equals(C_H_W) ? asList(2, 1, 0) : asList(1, 0, 2);
    int expectedIfmapSimd = ifmapDesc.getTensorLayout().equals(C_H_W) ? 2 : 1;
    checkSerialization(ifmapName, ifmapDesc, expectedIfmapAxisOrder, expectedIfmapSimd);

    TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
    checkNofDim(ofmapName, ofmapDesc, 3);
    checkNbits(ofmapName, ofmapDesc, asList(8, 16));


    int kH = coeffDesc.getPhysicalShape().get(0);
    int kW = coeffDesc.getPhysicalShape().get(1);
    // Uses the padded physical shapes for the input and output, whereas ConvQReluQValidation reads
    // the unpadded input shape.
    int H = ifmapDesc.getPhysicalShapePadded().get(0);
    int W = ifmapDesc.getPhysicalShapePadded().get(1);
    int cIn = ifmapDesc.getPhysicalShapePadded().get(2);
    int cOut = ofmapDesc.getPhysicalShapePadded().get(2);

    int phLow = flnLogicInfo.getParam("zpHLow").getInt();
    int phTop = flnLogicInfo.getParam("zpHTop").getInt();
    int pwLeft = flnLogicInfo.getParam("zpWLeft").getInt();
    int pwRight = flnLogicInfo.getParam("zpWRight").getInt();
    int sH = flnLogicInfo.getParam("strideH").getInt();
    int sW = flnLogicInfo.getParam("strideW").getInt();
    // todo - need to check if stride or dilation > 1/2 filter size throw an error
    int numOfCInFromCoeff = coeffDesc.getPhysicalShape().get(2);
    int numOfCOutFromCoeff = coeffDesc.getPhysicalShape().get(3);
    // Both strides must be 1 for the wider limits. With stride 1, up to 31 input channels and
    // kernels from 1 are allowed. Otherwise at most 8 channels are allowed and kernels start at 2.
    // For example, sH=sW=2 with kH=1 fails.
    boolean isStrideOne = sH == 1 && sW == 1;
    int maxIch = isStrideOne ? 31 : 8;
    int minKernel = isStrideOne ? 1 : 2;

    // The padding is passed in top, low, left, right order.
    GeneralValidation.KernelBasedValidate(H, W, kH, kW, phTop, phLow, pwLeft, pwRight, sH, sW, true);
    checkParamInRange("inputChannels", cIn, 1, maxIch);
    // Only kH is range-checked, and kW is bound by the equality below.
    checkParamInRange("kernelHeight", kH, minKernel, 8);
    exception(kH == kW, "kH should be equal to kW");
    exception(sH == sW, "sH should be equal to sW");
    // Coefficient physical dims 2 and 3 give the input and output channel counts, which must equal
    // the padded channel counts of the input and output.
    exception(cIn == numOfCInFromCoeff, "num Of ChIn in coeff and in input is not equals");
    exception(cOut == numOfCOutFromCoeff, "num Of ChOut in coeff and in input is not equals");
    ConvQReluQValidation.checkCoeffBiasTightness(flnLogicInfo);
  }
}
