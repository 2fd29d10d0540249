/*
 * Computes the output shape of a residual quantized activation block on top of QReluQResSb,
 * folding the SIMD-in dimension either into width or into channels. Two fields, isSmallOutChOpt
 * and simdInDimOrigSize, each mirror a param ("smallChannelsOptMode", "simdInLogicSize") through
 * their setters, and calcOutputShape reads the fields to choose the folding.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;

import java.util.List;

import services.math.general.Layouts;

public class QActQTransformSb extends QReluQResSb {
    private boolean isSmallOutChOpt = false;
    private int simdInDimOrigSize = 0;

    public QActQTransformSb(String tag) {
        super(tag);
        this.isSmallOutChOpt = false;
        this.simdInDimOrigSize = 0;
    }

    public QActQTransformSb(String tag, SbData deltaQInfo, SbData ifmap, int activationInExp, int activationOutExp, String nonLinear, SbData lut, int padding, SbData res,
            int resExp, boolean resBeforeReluFlag, List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp, int convOutputExp, boolean isSmallOutChOpt, int simdInDimOrigSize, int outSimd) {
        super(tag, deltaQInfo, ifmap, activationInExp, activationOutExp, nonLinear, lut, padding, res, resExp, resBeforeReluFlag, maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, outSimd);
        // The super constructor has already run calcOutputShape, dispatched to the override below
        // while both fields still held false and 0. The setters store the real values, and the
        // calcOutputShape call after them recomputes the output with those values.
        setSmallOutChOptMode(isSmallOutChOpt);
        setSimdInDimOrigSize(simdInDimOrigSize);
        calcOutputShape();
    }

    public void setSimdInDimOrigSize(int simdInDimOrigSize) {
        setParamData("simdInLogicSize", simdInDimOrigSize);
        this.simdInDimOrigSize = simdInDimOrigSize;
    }

    public void setSmallOutChOptMode(boolean isWSimdInOutput) {
        setParamData("smallChannelsOptMode", new Param(isWSimdInOutput));
        this.isSmallOutChOpt = isWSimdInOutput;
    }

    public QActQTransformSb(QActQTransformSb other) {
        super(other);
        this.isSmallOutChOpt = other.isSmallOutChOpt;
        this.simdInDimOrigSize = other.simdInDimOrigSize;
    }

    @Override
    public QActQTransformSb copy() {
        return new QActQTransformSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData ifmap = (SbData) super.getPortData(ifmapPort);
        Shape ifmapMantShape = ifmap.getMant();

        int ifmapH = ifmapMantShape.getDimSizes(1);
        int ifmapW = ifmapMantShape.getDimSizes(2);
        int ifmapChGrp = ifmapMantShape.getDimSizes(3);
        int och;

        // Small-output-channel mode takes the output channels from the stored original SIMD-in
        // size and divides width by outSimd, rounding up, e.g. width 10 with outSimd 8 gives 2.
        if (this.isSmallOutChOpt) {
            och = this.simdInDimOrigSize;
            ifmapW = (int) Math.ceil((double) ifmapW / this.outSimd); // push simdin dim to width dim
        } else {
            // Otherwise channel groups times dim 0 are spread over outSimd, rounding up, e.g. dim
            // 0 of 16, 3 groups and outSimd 8 give ceil(48 / 8) = 6 channels.
            och = (int) Math.ceil((double) ifmapChGrp * ifmapMantShape.getDimSizes(0) / this.outSimd); // push simdin dim to channel dim
        }

        Shape ofmapMantShape = Shape.setByIndexList(Layouts.mHWM.asList(), this.outSimd, ifmapH, ifmapW, och);

        // The exponent tensor has one entry per outSimd lane and size 1 in the other dims, and the
        // output is typed FLP_VIRTUAL.
        Shape outExpShape = Shape.setByIndexList(Layouts.mHWM.asList(), this.outSimd, 1, 1, 1);
        super.setOutPort(ofmapPort, new SbData(ofmapMantShape, outExpShape, EtensorType.FLP_VIRTUAL));
    }
}
