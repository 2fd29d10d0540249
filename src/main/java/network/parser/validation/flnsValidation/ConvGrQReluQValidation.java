/*
 * Validates a grouped convolution block by first checking the shapes and bit widths of the 4D
 * coefficient constant, 1D bias, 3D input and 3D output. It then checks the kernel, padding,
 * stride and dilation parameters. Kernel and input sizes come from physical shapes, while padding
 * and stride parameters are read by literal names. The geometry is passed to
 * GeneralValidation.KernelBasedValidate, and the coefficient-bias check is delegated to
 * ConvQReluQValidation.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ConvGroup;

import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;
import network.parser.validation.GeneralValidation;

public class ConvGrQReluQValidation extends FlnValidation {
    public static final String coeffName = ConvGroup.INSTANCE.getCoeffName();
    public static final String biasName = ConvGroup.INSTANCE.getBiasName() ;
    public static final String ifmapName = ConvGroup.INSTANCE.getInputName();
    public static final String ofmapName = ConvGroup.INSTANCE.getOutputName();
    public static final String reluThHighName = ConvGroup.INSTANCE.getReluThHighName();
    public static final String dilationHName = ConvGroup.INSTANCE.getDilationHName();
    public static final String dilationWName = ConvGroup.INSTANCE.getDilationWName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        // coeff: 4D, 2, 4 or 8 bits
        TensorDescFlp coeffDesc = flnLogicInfo.getConst(coeffName).getDesc();
        Validation.checkNofDim(coeffName, coeffDesc, 4);
        // The coefficient's expected ml axis depends on layout: axis 0 for C_H_W, and axis 3 for
        // any other layout.
        int coeffExpectedMlAxis = coeffDesc.getTensorLayout().equals(TensorLayout.C_H_W) ? 0 : 3;
        Validation.checkMlAxis(coeffName, coeffDesc, coeffExpectedMlAxis);
        Validation.checkNbits(coeffName, coeffDesc, Arrays.asList(2, 4, 8));
        // bias
        TensorDescFlp biasDesc = flnLogicInfo.getConst(biasName).getDesc();
        Validation.checkNofDim(biasName, biasDesc, 1);
        // ifmap: 3D, 4 or 8 bits
        TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
        Validation.checkNofDim(ifmapName, ifmapDesc, 3);
        Validation.checkNbits(ifmapName, ifmapDesc, Arrays.asList(4, 8));
        // ofmap: 3D, 8 or 16 bits
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
        Validation.checkNofDim(ofmapName, ofmapDesc, 3);
        Validation.checkNbits(ofmapName, ofmapDesc, Arrays.asList(8, 16));
        // kernel & paddings
        int kH = (int) coeffDesc.getPhysicalShape().get(0);
        int kW = (int) coeffDesc.getPhysicalShape().get(1);
        int H = (int) ifmapDesc.getPhysicalShape().get(0);
        int W = (int) ifmapDesc.getPhysicalShape().get(1);
        int phLow = flnLogicInfo.getParam("zpHLow").getInt();
        int phTop = flnLogicInfo.getParam("zpHTop").getInt();
        int pwLeft = flnLogicInfo.getParam("zpWLeft").getInt();
        int pwRight = flnLogicInfo.getParam("zpWRight").getInt();
        int sH = flnLogicInfo.getParam("strideH").getInt();
        int sW = flnLogicInfo.getParam("strideW").getInt();
        int dH = flnLogicInfo.getParam(dilationHName).getInt();
        int dW = flnLogicInfo.getParam(dilationWName).getInt();
        // MAX_INC comes from a supertype, since this class declares none and imports no static
        // names. H must be strictly below it.
        Validation.exception(H < MAX_INC, "H must be smaller then 32k");
        // Mind the argument order: top padding comes before low padding, followed by left and
        // right padding, the strides, and a final true flag.
        GeneralValidation.KernelBasedValidate(H, W, kH, kW, phTop, phLow, pwLeft, pwRight, sH, sW, true);
        // kernel size
        Validation.checkParamsBiggerEqual("kernelH", kH, " 1", 1);
        Validation.checkParamsSmallerEqual("kernelH", kH, " 12", 12);
        Validation.checkParamsBiggerEqual("kernelW", kW, " 1", 1);
        Validation.checkParamsSmallerEqual("kernelW", kW, " 12", 12);
        // The dilation and stride products cannot both differ from 1. For example, with dH=2 and
        // dW=1 the dilation product is 2, so sH*sW must equal 1.
        Validation.exception(((dH * dW) == 1) || (sH* sW) == 1, "for Dilated Convolution sH and sW should be 1" );
        ConvQReluQValidation.checkCoeffBiasTightness(flnLogicInfo);
    }
}
