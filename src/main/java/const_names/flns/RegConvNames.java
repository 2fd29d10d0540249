/*
 * Singleton whose getters each return one fixed string naming a convolution FLN's tensor or param.
 * FirstConvNames, FullyConnectedNames, ConvGroup, ConvTransposeNames and MatrixMulNames extend it,
 * so a string changed here changes for all of them too; MatrixMulNames also returns getCoeffName
 * as its input1 name.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

/**
 * The names of a convolution FLN: ifmap, coeff, bias, the optional residual input and ofmap,
 * and the params of its padding, strides, dilation, MLs and fused non-linear function.
 */
public class RegConvNames extends DefaultInOutTensorsNames {
    /**
     * Each subclass declares its own INSTANCE that hides this one, so RegConvNames.INSTANCE is
     * always of exactly this class.
     */
    public static final RegConvNames INSTANCE = new RegConvNames();

    protected RegConvNames() {
    }

    /**
     * With these overrides, getInputName called through a DefaultInOutTensorsNames reference on
     * any of the convolution names objects gives "ifmap".
     */
    @Override
    public String getInputName() {
        return "ifmap";
    }

    @Override
    public String getOutputName() {
        return "ofmap";
    }

    public String getCoeffName() {
        return "coeff";
    }

    public String getBiasName() {
        return "bias";
    }

    public String getResidualName() {
        return "residual";
    }

    /**
     * From here on the getters name params rather than tensors; some end in Name and some do not,
     * yet each returns only its literal.
     */
    public String getStrideH() {
        return "strideH";
    }

    public String getStrideW() {
        return "strideW";
    }

    public String getDilationHName() {
        return "dilationH";
    }

    public String getDilationWName() {
        return "dilationW";
    }

    public String getZpHTop() {
        return "zpHTop";
    }

    public String getZpHLow() {
        return "zpHLow";
    }

    public String getZpWLeft() {
        return "zpWLeft";
    }

    public String getZpWRight() {
        return "zpWRight";
    }

    public String getConvOutputMl() {
        return "convOutputMl";
    }

    public String getAddOutputMl() {
        return "addOutputMl";
    }

    public String getReluOutputMl() {
        return "reluOutputMl";
    }

    public String getReluThHighName() {
        return "reluThHigh";
    }

    public String getNonLinearName() {
        return "nonLinear";
    }

    public String getNonLinearInputMLName() {
        return "nonLinearInputML";
    }

    public String getNonLinearInputUnsignedName() {
        return "nonLinearInputUnsigned";
    }

    public String getNonLinAddValueName() {
        return "nonLinAddValue";
    }

    public String getGeluApproxName() {
        return "geluApprox";
    }

    public String getHardSigmoidAlphaName() {
        return "hardSigmoidAlpha";
    }

    public String getPReluAlphaName() {
        return "pReluAlpha";
    }
}
