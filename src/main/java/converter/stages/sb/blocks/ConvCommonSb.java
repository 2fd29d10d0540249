/*
 * Common shape block for convolutions, with coefficient, partial-sum, input-map and bias inputs
 * and one output map. The strides are held in fields and also mirrored into the parameter store,
 * while dilation, output-channel SIMD, the bias flag and the convolution type live only in fields.
 * calcOutputShape takes height and width from the input map, gets the kernel sizes and the output
 * channel count from the provider's conv advisor, and writes an mHWM-layout shape to the output
 * port. setOchSimd has to be called before calcOutputShape.
 */
package converter.stages.sb.blocks;

import evsaTec.advisors.common.Provider;

import converter.stages.fln.convqrq.DilatedConvConvert;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;

import java.util.List;

import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.math.general.Layouts;

public class ConvCommonSb extends ShapeBox {

    public static String coeffPort = "coeff";
    public static String psumPort = "psum";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String biasPort = "bias";
    public static String numOfShifts = "numOfShifts";
    public static String coeffDecompLut = "coeffDecompLut";
    public static String backOffOptim = "backOffOptim";

    /**
     * Stride setters write both these fields and the parameter store; the remaining fields are
     * held only here.
     */
    private int strideH;
    private int strideW;
    private int ochSimd;
    private int dW; //dilation W
    private boolean biasIn;
    private ConvTypeEnum convType = ConvTypeEnum.CONV2D;
    private ConvRoutineParams convRoutineParams;


    /**
     * The partial-sum and bias ports start with type FLP_NONE; strides and dilation start at 1 and
     * numOfShifts at 0, while ochSimd stays 0 until it is set.
     */
    public ConvCommonSb(String tag) {
        super(tag);
        this.setInPort(coeffPort, new SbData());
        this.setInPort(psumPort, new SbData(EtensorType.FLP_NONE));
        this.setInPort(ifmapPort, new SbData());
        this.setInPort(biasPort, new SbData(EtensorType.FLP_NONE));
        this.setOutPort(ofmapPort, new SbData());
        this.setStrideH(1);
        this.setStrideW(1);
        this.setDilationW(1);
        this.setParamData(numOfShifts, Integer.valueOf(0));
    }

    public ConvCommonSb(String tag, SbData coeff, SbData psum, SbData ifmap) {
        this(tag);
        this.setInPort(coeffPort, coeff);
        this.setInPort(psumPort, psum);
        this.setInPort(ifmapPort, ifmap);
    }

    /**
     * Copies go through the setters, so the stride parameters are rewritten; the ConvRoutineParams
     * reference is shared, and its parameters are added again only when it is not null.
     */
    public ConvCommonSb(ConvCommonSb other) {
        super(other);
        this.setStrideH(other.getStrideH());
        this.setStrideW(other.getStrideW());
        this.setOchSimd(other.getOchSimd());
        this.setBiasIn(other.getBiasIn());
        this.setDilationW(other.getDilationW());
        this.setConvType(other.getConvType());
        this.setConvRoutineParams(other.getConvRoutineParams());
    }

    public void setBiasIn(boolean biasIn) {
        this.biasIn = biasIn;
    }

    public boolean getBiasIn() {
        return this.biasIn;
    }

    @Override
    public ConvCommonSb copy() {
        return new ConvCommonSb(this);
    }

    public int getStrideH() {
        return strideH;
    }

    public void setStrideH(int strideH) {
        this.setParamData("strideH", new Param(Integer.valueOf(strideH)));
        this.strideH = strideH;
    }

    public int getStrideW() {
        return strideW;
    }

    public void setStrideW(int strideW) {
        this.setParamData("strideW", new Param(Integer.valueOf(strideW)));
        this.strideW = strideW;
    }

    public void setDilationW(int dW) {
        this.dW = dW;
    }

    public int getDilationW() {
        return this.dW;
    }

    public List<Integer> getCoeffDecompLut() {
        return this.getParamData(coeffDecompLut).getIntList();
    }

    public ConvTypeEnum getConvType() {
        return convType;
    }

    public void setConvType(ConvTypeEnum convType) {
        this.convType = convType;
    }

    public int getBackOffOptim() {
        return this.getParamData(backOffOptim).getInt();
    }

    public void setBackOffOptim(int backOffOptim) {
        this.setParamData(ConvCommonSb.backOffOptim, Integer.valueOf(backOffOptim));
    }

    public void setOchSimd(int ochSimd) {
        this.ochSimd = ochSimd;
    }

    public int getOchSimd() {
        return this.ochSimd;
    }

    /**
     * A null value clears only the field and writes nothing to the parameter store.
     */
    public void setConvRoutineParams(ConvRoutineParams convRoutineParams) {
        this.convRoutineParams = convRoutineParams;
        if (convRoutineParams != null) {
            this.setParamData(convRoutineParams.toParam());
        }
    }

    public ConvRoutineParams getConvRoutineParams() {
        return convRoutineParams;
    }

    @Override
    public void calcOutputShape() {
        SbData ifmapShape = (SbData) this.getPortData(ifmapPort);
        // Dimensions 1 and 2 of the input-map mantissa are read as height and width.
        int ifmapHeight = ifmapShape.getMant().getDimSizes(1);
        int ifmapWidth = ifmapShape.getMant().getDimSizes(2);
        int coeffHeight = Provider.converterProvider.getConvQReluQAdvisor().getKernelHSize(this);
        int coeffWidth = Provider.converterProvider.getConvQReluQAdvisor().getKernelWSize(this);
        int outputCh = Provider.converterProvider.getConvQReluQAdvisor().calculateOutCh(this.getInPortsMap());
        // Unpadded output height; for example, height 10, kernel 3 and stride 2 give floor(7/2)+1
        // = 4.
        int ofmapHeight = Math.floorDiv(ifmapHeight - coeffHeight ,this.getStrideH()) + 1;
        // The kernel width is widened by the dilation gaps; for example, width 20, kernel 3,
        // dilation 2 and stride 1 give 20-3-2 = 15, so the width is 16.
        int ofmapWidth = Math.floorDiv(ifmapWidth - coeffWidth - (coeffWidth -1)*(this.getDilationW()-1), this.getStrideW()) + 1;
        //todo check conv2d_gr case
            Tuple2<Boolean, Integer> dilationOptimization = DilatedConvConvert.dilationOptimizationCase(coeffHeight, coeffWidth, this.getDilationW());
        // The extra width from dilationOptimizationCase is added only when it reports the case
        // applies and the block is not a grouped conv with kernel height 2 or 4.
        if( !isConvGr2Path(this.getConvType(), coeffHeight) && dilationOptimization.first ) {  //gr with 2 or 4 rows --> conv2d optimized
            ofmapWidth += dilationOptimization.second;

        }
        // mHWM layout: ochSimd, H, W, outputCh/ochSimd. ochSimd starts at 0 and must be set first,
        // or this divides by zero. A partly filled group counts; for example, 64 channels with
        // ochSimd 8 give 8 groups and 8 channels with ochSimd 16 give 1.
        int ochGroups = (int) Math.ceil((double) outputCh / getOchSimd());
        Shape ofmapMant = Shape.setByIndexList(Layouts.mHWM.asList(),
                getOchSimd(), ofmapHeight, ofmapWidth, ochGroups);
        // The exponent has one entry per SIMD lane and channel group, with height and width fixed
        // at 1.
        Shape ofmapExp = Shape.setByIndexList(Layouts.mHWM.asList(),
                getOchSimd(), 1, 1, ochGroups);
        SbData ofmapSbData = new SbData(ofmapMant, ofmapExp);
        super.setOutPort(ofmapPort, ofmapSbData);

    }
    /**
     * True only for GRCONV2D with a kernel height of 2 or 4; every other type or height returns
     * false.
     */
    public static boolean isConvGr2Path(ConvTypeEnum convType, int kernelHeight) {
        if (convType.equals(ConvTypeEnum.GRCONV2D)) {
            if (kernelHeight == 2 || kernelHeight == 4)
                return true;
        }
        return false;
    }
}
