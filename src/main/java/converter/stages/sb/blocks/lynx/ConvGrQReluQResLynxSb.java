/*
 * Defines a grouped convolution block with quantized ReLU and a residual input. It passes its
 * settings to ConvGrQReluQResSb with a fixed value of 32 as the last argument. It overrides
 * calcOutputShape to size the ofmap from the advisor's original kernel dimensions, and it splits
 * the output channels into groups of 32. The copy constructor and copy() both delegate to the
 * parent copy constructor.
 */
package converter.stages.sb.blocks.lynx;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.ConvGrQReluQResSb;

import dsp.common.SbData;
import dsp.common.Shape;

import java.util.List;

public class ConvGrQReluQResLynxSb extends ConvGrQReluQResSb {

    public ConvGrQReluQResLynxSb(String tag, int strideH, int strideW,int dW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight,
                                 SbData coeff, SbData bias, SbData ifmap,
                                 SbData coeffExp, int activationInExp, int activationOutExp,
                                 String nonLinear, SbData lut, int padding, SbData res, int residualExp,
                                 boolean addBeforeRelu, List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp,
                                 int convOutputExp) {
        // The 32 passed last matches the leading 32 in the output shapes that calcOutputShape
        // builds.
        super(tag, strideH, strideW, dW,zpHTop, zpHLow, zpWLeft, zpWRight,coeff,bias, ifmap,
               coeffExp,activationInExp,activationOutExp,nonLinear, lut,padding, res,residualExp,addBeforeRelu,
                maxCoeffExp,addOutputExp,reluOutputExp,convOutputExp,32);
    }

    /**
     * Uses the standard convolution size formula out = floor((in + totalPad - kernel) / stride) +
     * 1 on height and width, with values taken from the ifmap port and the conv parameters.
     */
    public void calcOutputShape() {

        int h = ((SbData) getPortData("ifmap")).getDimSizes(1);
        int w = ((SbData) getPortData("ifmap")).getDimSizes(2);

        int zpH = getZpH();
        int zpW = getZpW();

        int sH = getConvParams().getStrideH();
        int sW = getConvParams().getStrideW();


        // The kernel height and width come from the ConvGrQReluQ advisor applied to the coeff
        // data, not from raw coeff dimensions, which may be laid out differently.
        int kH = Provider.converterProvider.getConvGrQReluQAdvisor().getOrigKernelH((SbData) getPortData("coeff"));
        int kW = Provider.converterProvider.getConvGrQReluQAdvisor().getOrigKernelW((SbData) getPortData("coeff"));
        // Dimension 4 of coeff is halved to get the output channel count. For example, 128 gives
        // och = 64.
        int och = ((SbData) getPortData("coeff")).getDimSizes(4) / 2;
        // The value is floored as a double so that a negative numerator rounds down rather than
        // toward zero. For example, h=56, zpH=2, kH=3 and sH=2 give floor(55/2)+1 = 28.
        int ofmapH = (int) Math.floor(((double) h + (zpH - kH)) / sH) + 1;
        int ofmapW = (int) Math.floor(((double) w + (zpW - kW)) / sW) + 1;

        // The mantissa shape is 32 x H x W x och/32, so och=64 gives 2 in the last dimension.
        // Integer division drops any remainder when och is not a multiple of 32.
        Shape ofmapMantShape = Shape.of(32, ofmapH, ofmapW, och / 32);
        Shape ofmapExpShape = Shape.of(32, 1, 1, 1);

        SbData ofmap = new SbData(ofmapMantShape, ofmapExpShape);
        setOutPort("ofmap", ofmap);
    }

    public ConvGrQReluQResLynxSb(ConvGrQReluQResLynxSb other) {
        super(other);
    }

    @Override
    public ConvGrQReluQResLynxSb copy() {
        return new ConvGrQReluQResLynxSb(this);

    }
}
