/*
 * Extends the grouped conv-QReLU-Q block with a residual input port and with parameters for the
 * residual exponent, whether the residual is added before the ReLU, the output exponents of the
 * add, ReLU and conv stages, and the per-group maximum coefficient exponents.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;

import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

public class ConvGrQReluQResSb extends ConvQReluQForGrSb {

    /**
     * Takes its port name from ConvQrQBase so that both classes use the same residual port name.
     */
    public static String resPort = ConvQrQBase.resName;

    public ConvGrQReluQResSb(String tag) {
        super(tag);
    }

    public ConvGrQReluQResSb(ConvGrQReluQResSb other) {
        super(other);
    }

    /**
     * Builds this block from a base grouped block through the superclass; no residual port or
     * residual parameters are added here.
     */
    public ConvGrQReluQResSb(ConvQReluQForGrSb convQReluQForGrSb) {
        super(convQReluQForGrSb);
    }

    public ConvGrQReluQResSb(String tag, int strideH, int strideW, int dW, int zpHTop,
                             int zpHLow, int zpWLeft, int zpWRight, SbData coeff, SbData bias,
                             SbData ifmap, SbData coeffExp, int activationInExp,
                             int activationOutExp, String nonLinear, SbData lut, int padding,
                             SbData res, int residualExp, boolean addBeforeRelu,
                             List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp,
                             int convOutputExp, int ofmapSimd) {
        super(tag, strideH, strideW, dW, zpHTop, zpHLow, zpWLeft, zpWRight,
                coeff, bias, ifmap, coeffExp, activationInExp, activationOutExp,
                nonLinear, lut, padding, ofmapSimd);
        // The residual port is added after the superclass constructor has set up the base ports
        // and parameters.
        this.setInPort(ConvGrQReluQResSb.resPort, res);
        this.setParamData("residualExp", Integer.valueOf(residualExp));
        this.setParamData("resBeforeReluFlag", Boolean.valueOf(addBeforeRelu));
        this.setParamData("addOutputExp", Integer.valueOf(addOutputExp));
        this.setParamData("reluOutputExp", Integer.valueOf(reluOutputExp));
        this.setParamData("convOutputExp", Integer.valueOf(convOutputExp));
        // The list goes into the parameter store as a raw value, like the integer and boolean
        // entries above, with no Param wrapper.
        this.setParamData("maxCoeffExp", maxCoeffExp);
    }

    @Override
    public ConvGrQReluQResSb copy() {
        return new ConvGrQReluQResSb(this);
    }
}
