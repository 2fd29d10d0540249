/*
 * Configures the generic generator for standalone activation nodes and replaces its comparison
 * with a limit in LSBs that depends on the activation. getMaxMse picks the limit by activation
 * name and input width. lsbMaxCompare wraps that limit in an LSB_MAX comparison, and for 16-bit
 * Tanh and Gelu it adds per-range limits for chosen value bands. The activation name comes from
 * the "nonLin" param, which FullyConnectedLayersInfoGen also sets when it borrows this comparison.
 */
package network.parser.layersinfogen.flns;

import const_names.flns.NonLinNames;

import dsp.common.Calc;
import dsp.common.FixedPoint;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class NonLinLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    /**
     * Error limits in LSBs; each _16BIT variant applies when the input tensor is 16 bits wide.
     */
    public static final double MAX_MSE_NONLIN = 2.0;
    public static final double MAX_MSE_NONLIN_16BIT = 10.0;
    public static final double MAX_MSE_RSQRT = 5.5;
    public static final double MAX_MSE_RSQRT_16BIT = 12.5;
    public static final double MAX_MSE_SQRT = 5.5;
    private static final double MAX_MSE_SQRT_16BIT = 12.5;
    public static final double MAX_MSE_TANH = 3.0;
    public static final double MAX_MSE_TANH_16BIT = 6.0;
    public static final double MAX_MSE_HARDSWISH = 3.0;
    public static final double MAX_MSE_HARDSWISH_16BIT = 9.0;
    public static final double MAX_MSE_SIN_COS = 3.0;
    public static final double MAX_MSE_SIN_COS_16BIT = 10.0;

    public NonLinLayersInfoGen() {
        super(FlnType.NonLinActFunc, "NonLinAct");
    }

    /**
     * Selects by the string form of the "nonLin" param. Gelu shares Tanh's limits and Sin shares
     * Cos's. Unlisted names, Relu included, get the general limit: 10.0 for a 16-bit input and 2.0
     * otherwise.
     */
    private double getMaxMse(FlnInfoLogic flnLogicInfo) {
        boolean input16NBits = flnLogicInfo.getInput(NonLinNames.INSTANCE.getInputName()).getNBits() == 16;
        double maxMse;
        switch (flnLogicInfo.getParam("nonLin").toString()) {
            case "Rsqrt": maxMse = input16NBits ? MAX_MSE_RSQRT_16BIT : MAX_MSE_RSQRT; break;
            case "Sqrt": maxMse = input16NBits ? MAX_MSE_SQRT_16BIT : MAX_MSE_SQRT; break;
            case "Tanh":
            case "Gelu": maxMse = input16NBits ? MAX_MSE_TANH_16BIT : MAX_MSE_TANH; break;
            case "HardSwish": maxMse = input16NBits ? MAX_MSE_HARDSWISH_16BIT : MAX_MSE_HARDSWISH; break;
            case "Cos": maxMse = input16NBits ? MAX_MSE_SIN_COS_16BIT : MAX_MSE_SIN_COS; break;
            case "Sin": maxMse = input16NBits ? MAX_MSE_SIN_COS_16BIT : MAX_MSE_SIN_COS; break;
            default: maxMse = input16NBits ? MAX_MSE_NONLIN_16BIT : MAX_MSE_NONLIN; break;
        }
        return maxMse;
    }

    @Override
    protected Optional<CompareDetails> lsbMaxCompare(FlnInfoLogic flnLogicInfo) {
        double maxErrorInBits = getMaxMse(flnLogicInfo);
        TensorDescFlp inputTensorDesc = flnLogicInfo.getInput(NonLinNames.INSTANCE.getInputName());
        TensorDescFlp outputTensorDesc = flnLogicInfo.getOutput(NonLinNames.INSTANCE.getOutputName());
        boolean input16NBits = inputTensorDesc.getNBits() == 16;
        // 16-bit Tanh keeps its general limit and adds three ranges with their own limits: a band
        // around zero and the band from 0.7 to 0.97, both at 7.0, and the top of the curve at 9.5.
        if(flnLogicInfo.getParam("nonLin").toString().equals("Tanh") && input16NBits)
        {
            double inputML = inputTensorDesc.getMaxMl();
            List<CompareDetails.MaxErrorInBitsSpecialRange> ranges = new ArrayList<>();
            ranges.add(new CompareDetails.MaxErrorInBitsSpecialRange(-0.005, 0.005 , 7.0));
            ranges.add(new CompareDetails.MaxErrorInBitsSpecialRange(0.7, 0.97 , 7.0));
            // The top range runs from tanh of 98% of the input's max ML (99% if unsigned) up to
            // tanh of that max ML, both quantized with the output's ML, width and signedness. For
            // example, a signed max ML of 4 gives about 0.9992 to 0.9993 before quantizing.
            double minVal = Math.tanh(inputML * (inputTensorDesc.getUnsigned() ? 0.99 : 0.98));
            double minValQuantized = FixedPoint.calcQuantFloat(minVal, outputTensorDesc.getMl().get(0),
                    outputTensorDesc.getNBits(), outputTensorDesc.getUnsigned());
            double maxVal = Math.tanh(inputML);
            double maxValQuantized = FixedPoint.calcQuantFloat(maxVal, outputTensorDesc.getMl().get(0),
                    outputTensorDesc.getNBits(), outputTensorDesc.getUnsigned());
            ranges.add(new CompareDetails.MaxErrorInBitsSpecialRange(minValQuantized, maxValQuantized, 9.5));
            return Optional.of(new CompareDetails(CompareDetails.CompareType.LSB_MAX, maxErrorInBits, ranges));
        }

        // 16-bit Gelu uses the same band around zero and a top range built the same way from
        // Calc.gelu, with a limit of 9.0.
        if(flnLogicInfo.getParam("nonLin").toString().equals("Gelu") && input16NBits)
        {
            double inputML = inputTensorDesc.getMaxMl();
            List<CompareDetails.MaxErrorInBitsSpecialRange> ranges = new ArrayList<>();
            ranges.add(new CompareDetails.MaxErrorInBitsSpecialRange(-0.005, 0.005 , 7.0));
            double minVal = Calc.gelu(inputML * (inputTensorDesc.getUnsigned() ? 0.99 : 0.98));
            double minValQuantized = FixedPoint.calcQuantFloat(minVal, outputTensorDesc.getMl().get(0),
                    outputTensorDesc.getNBits(), outputTensorDesc.getUnsigned());
            double maxVal = Calc.gelu(inputML);
            double maxValQuantized = FixedPoint.calcQuantFloat(maxVal, outputTensorDesc.getMl().get(0),
                    outputTensorDesc.getNBits(), outputTensorDesc.getUnsigned());
            ranges.add(new CompareDetails.MaxErrorInBitsSpecialRange(minValQuantized, maxValQuantized, 9.0));
            return Optional.of(new CompareDetails(CompareDetails.CompareType.LSB_MAX, maxErrorInBits, ranges));
        }

        // All other cases get the general limit with no ranges.
        return  Optional.of(new CompareDetails(CompareDetails.CompareType.LSB_MAX, maxErrorInBits));
    }
}
