/*
 * A variant of the quantized convolution box that adds no state or behaviour of its own. Each
 * constructor forwards its arguments unchanged to the matching parent constructor, and copy
 * returns this subclass type so copies keep it.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;

import services.conv.ConvParams;

public class ConvQReluQForGrSb
    extends ConvQReluQSb {

    public ConvQReluQForGrSb(String tag) {
        super(tag);
    }

    public ConvQReluQForGrSb(ConvQReluQForGrSb convQReluQForGrSb) {
        super(convQReluQForGrSb);
    }

    /**
     * Through the parent, this form fixes ofmapSimd at 32 instead of taking it as an argument.
     */
    public ConvQReluQForGrSb(String tag, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, boolean inputUnsigned,
        int ofmapExp) {
        super(tag, coeff, bias, ifmap, deltaQInfo, inputUnsigned, ofmapExp);
    }


    /**
     * outShift is passed in the parent's activationOutExp position, so it is stored and read back
     * as the output activation exponent.
     */
    public ConvQReluQForGrSb(String tag,
        ConvParams convParams,
        SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, int activationInExp, int outShift, String nonLinear,
        SbData lut,
        int padding) {
        super(tag, convParams, coeff, bias, ifmap, deltaQInfo, activationInExp, outShift, nonLinear, lut, padding);
    }

    public ConvQReluQForGrSb(String tag,
        int strideH, int strideW, int dW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight,
        SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, int activationInExp, int activationOutExp, String nonLinear,
        SbData lut,
        int padding, int ofmapSimd) {
        super(tag, strideH, strideW, dW, zpHTop, zpHLow, zpWLeft, zpWRight, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp,
            nonLinear, lut, padding,
            ofmapSimd);
    }

    @Override
    public ConvQReluQForGrSb copy() {
        return new ConvQReluQForGrSb(this);
    }
}
