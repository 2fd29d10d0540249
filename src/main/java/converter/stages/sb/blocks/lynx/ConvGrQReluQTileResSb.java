/*
 * Describes a tiled grouped convolution block with quantized ReLU and a residual input. It
 * forwards its conv, tile, port and exponent settings to ConvQReluQTileResSb, tagged
 * ConvTypeEnum.GRCONV2D, along with coeff dimensions 1 and 2 and a fixed 32. calcOutputShape then
 * sizes the ofmap from the input, the padding, the stride and the advisor's original kernel size,
 * and writes it to the ofmap port.
 */
package converter.stages.sb.blocks.lynx;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.ConvQReluQTileResSb;

import dsp.common.SbData;
import dsp.common.Shape;

import java.util.List;

import services.conv.ConvParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;

public class ConvGrQReluQTileResSb extends ConvQReluQTileResSb {

    public ConvGrQReluQTileResSb(String tag, ConvParams convParams, TileParams tileParams,
                                 SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo,
                                 int activationInExp, int activationOutExp, String nonLinear,
                                 SbData lut, int padding, boolean isSmallOutChOpt, SbData res, int residualExp, boolean addBeforeRelu
            , List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp, int convOutputExp, int simdInDimOrigSize) {
        // coeff.getDimSizes is evaluated while the arguments to super are built, so a null coeff
        // fails here before the parent runs.
        super(tag, convParams, tileParams, coeff, bias, ifmap, deltaQInfo,
                activationInExp, activationOutExp, nonLinear,
                lut, padding, res, residualExp, addBeforeRelu, maxCoeffExp, addOutputExp,
                reluOutputExp, convOutputExp, isSmallOutChOpt, simdInDimOrigSize, ConvTypeEnum.GRCONV2D, coeff.getDimSizes(1), coeff.getDimSizes(2), 32);
    }

    /**
     * Applies out = floor((in + pad - kernel) / stride) + 1 to height and width. Here the padding
     * is read directly from the ConvParams fields instead of through getZpH/getZpW.
     */
    public void calcOutputShape() {

        int h = ((SbData) getPortData(ifmapPort)).getDimSizes(1);
        int w = ((SbData) getPortData(ifmapPort)).getDimSizes(2);

        // The padding on each axis is the sum of both sides. For example, zpHTop=1 and zpHLow=1
        // give zpH=2.
        int zpH = getConvParams().zpHTop + getConvParams().zpHLow;
        int zpW = getConvParams().zpWLeft + getConvParams().zpWRight;

        int sH = getConvParams().getStrideH();
        int sW = getConvParams().getStrideW();


        // The advisor recovers the original kernel size from the coeff data, so the formula uses
        // the logical kernel and not the stored coeff layout.
        int kH = Provider.converterProvider.getConvGrQReluQAdvisor().getOrigKernelH((SbData) getPortData(coeffPort));
        int kW = Provider.converterProvider.getConvGrQReluQAdvisor().getOrigKernelW((SbData) getPortData(coeffPort));
        int och = ((SbData) getPortData(coeffPort)).getDimSizes(4) / 2;
        // For example, h=28, zpH=2, kH=3 and sH=1 give floor(27/1)+1 = 28. Flooring a double keeps
        // negative numerators rounding down.
        int ofmapH = (int) Math.floor(((double) h + (zpH - kH)) / sH) + 1;
        int ofmapW = (int) Math.floor(((double) w + (zpW - kW)) / sW) + 1;

        // The output channels are split as och/32 in the last dimension. The exponent tensor is
        // 32x1x1x1, which is one exponent per position of the first dimension for the whole map.
        Shape ofmapMantShape = Shape.of(32, ofmapH, ofmapW, och / 32);
        Shape ofmapExpShape = Shape.of(32, 1, 1, 1);

        SbData ofmap = new SbData(ofmapMantShape, ofmapExpShape);
        setOutPort(ofmapPort, ofmap);
    }


}
