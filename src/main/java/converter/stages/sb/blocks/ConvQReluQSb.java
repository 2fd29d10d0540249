/*
 * Shape box for a quantized convolution followed by a nonlinearity. It holds coefficient, bias,
 * input-map, quantization-info and optional LUT inputs, and derives the output map's shape from
 * input size, kernel size, zp amounts and strides. Each setter writes its value both into a named
 * parameter entry and into a field, so getters and the parameter map stay in step. Constructors
 * build on each other, starting from the tag-only one that installs empty ports and defaults.
 * calcOutputShape is rerun after any step that changes the shape.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import services.conv.ConvParams;

public class ConvQReluQSb
    extends ShapeBox {

    public final static String coeffPort = "coeff";
    public final static String biasPort = "bias";
    public final static String ifmapPort = "ifmap";
    public final static String deltaQInfoPort = "deltaQInfo";
    public final static String ofmapPort = "ofmap";
    public final static String lutPort = "lut";

    /**
     * setConvParams replaces this reference. The copy constructor makes both boxes share one
     * ConvParams instance.
     */
    protected ConvParams convParams;
    protected boolean inputUnsigned;
    protected int ofmapExp;

    protected int activationInExp;
    protected int activationOutExp;
    protected String nonLinear;

    protected int reluThHigh;

    protected int padding;
    /**
     * Stays 0 after the tag-only constructor, and calcOutputShape divides by it with integers, so
     * another constructor must set it before the shape is computed.
     */
    private int ofmapSimd;

    public ConvQReluQSb(String tag) {
        super(tag);
        setInPort(coeffPort, new SbData());
        setInPort(biasPort, new SbData());
        setInPort(ifmapPort, new SbData());
        setInPort(deltaQInfoPort, new SbData());
        setOutPort(ofmapPort, new SbData());
        setOfmapExp(0);
        // Passes the field's own default, false, so the inputUnsigned parameter entry exists from
        // the start.
        setInputUnsigned(inputUnsigned);

        // The default upper ReLU threshold is 32767, the largest signed 16-bit value.
        setReluThHigh((int) (Math.pow(2, 15) - 1));

        setConvParams(new ConvParams());

        setNonLinear("Relu");

        setActivationInOutExp(0, 0);
        setPadding(0);
    }

    public ConvQReluQSb(String tag, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, boolean inputUnsigned, int ofmapExp) {
        this(tag);
        setInPort(coeffPort, coeff);
        setInPort(biasPort, bias);
        setInPort(ifmapPort, ifmap);
        setInPort(deltaQInfoPort, deltaQInfo);
        setOfmapExp(ofmapExp);
        setInputUnsigned(inputUnsigned);
        // This constructor fixes ofmapSimd at 32 rather than taking it as an argument.
        this.ofmapSimd = 32;
        calcOutputShape();
    }

    public ConvQReluQSb(String tag, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, int activationInExp, int activationOutExp,
        int ofmapSimd) {
        this(tag);
        setInPort(coeffPort, coeff);
        setInPort(biasPort, bias);
        setInPort(ifmapPort, ifmap);
        setInPort(deltaQInfoPort, deltaQInfo);
        setActivationInOutExp(activationInExp, activationOutExp);
        this.ofmapSimd = ofmapSimd;
        calcOutputShape();
    }

    public ConvQReluQSb(String tag,
        int strideH, int strideW, int dW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight,
        SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, int activationInExp, int activationOutExp,
        String nonLinear, SbData lut,
        int padding, int ofmapSimd) {
        this(tag, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, ofmapSimd);
        setConvParams(new ConvParams(strideH, strideW, zpHTop, zpHLow, zpWLeft, zpWRight, dW));
        setNonLinear(nonLinear);
        setInPort(lutPort, lut);
        setPadding(padding);
        // The delegated constructor computed the shape with default ConvParams, so it is computed
        // again once the real ConvParams and padding are in place.
        calcOutputShape();
    }

    public ConvQReluQSb(String tag,
        ConvParams convParams,
        SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo, int activationInExp, int activationOutExp,
        String nonLinear, SbData lut,
        int padding) {
        this(tag, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, 32);
        setNonLinear(nonLinear);
        setInPort(lutPort, lut);
        setPadding(padding);
        setConvParams(convParams);
        // Recomputed after setConvParams, since the earlier call inside the delegated constructor
        // used default ConvParams.
        calcOutputShape();
    }

    public void setPadding(int padding) {
        setParamData("padding", new Param(padding));
        this.padding = padding;
    }

    public int getPadding() {
        return padding;
    }

    public int getReluThHigh() {
        return reluThHigh;
    }

    public void setReluThHigh(int reluThHigh) {
        setParamData("reluThHigh", new Param(reluThHigh));
        this.reluThHigh = reluThHigh;
    }

    public int getOfmapExp() {
        return ofmapExp;
    }

    public void setOfmapExp(int ofmapExp) {
        setParamData("ofmapExp", new Param(ofmapExp));
        this.ofmapExp = ofmapExp;
    }

    public boolean getInputUnsigned() {
        return inputUnsigned;
    }

    public void setInputUnsigned(boolean inputUnsigned) {
        setParamData("inputUnsigned", new Param(inputUnsigned));
        this.inputUnsigned = inputUnsigned;
    }

    public void setNonLinear(String nonLinear) {
        setParamData("nonLinear", new Param(nonLinear));
        this.nonLinear = nonLinear;
    }

    public String getNonLinear() {
        return nonLinear;
    }

    public void setActivationInOutExp(int activationInExp, int activationOutExp) {
        setParamData("activationInExp", new Param(activationInExp));
        this.activationInExp = activationInExp;
        setParamData("activationOutExp", new Param(activationOutExp));
        this.activationOutExp = activationOutExp;
    }

    public int getActivationInExp() {
        return activationInExp;
    }

    public int getActivationOutExp() {
        return activationOutExp;
    }

    /**
     * Each value goes through its setter so that both the field and the parameter entry are set.
     * ConvParams is shared by reference, and ofmapSimd is copied directly because it has no setter
     * or parameter entry.
     */
    public ConvQReluQSb(ConvQReluQSb other) {
        super(other);
        this.setOfmapExp(other.getOfmapExp());
        this.setInputUnsigned(other.getInputUnsigned());
        this.setNonLinear(other.getNonLinear());
        this.setPadding(other.getPadding());
        this.setActivationInOutExp(other.getActivationInExp(), other.getActivationOutExp());
        this.setReluThHigh(other.getReluThHigh());
        this.setConvParams(other.getConvParams());
        this.ofmapSimd = other.ofmapSimd;
    }

    @Override
    public ConvQReluQSb copy() {
        return new ConvQReluQSb(this);
    }

    public int getStrideH() {
        return convParams.getStrideH();
    }

    public int getStrideW() {
        return convParams.getStrideW();
    }

    public ConvParams getConvParams() {
        return convParams;
    }

    public void setConvParams(ConvParams convParams) {
        this.convParams = convParams;

        setParamData(this.convParams.toParam());
    }

    protected int getKh() {
        return ((SbData) getPortData(coeffPort)).getDimSizes(1);
    }

    protected int getKW() {
        return ((SbData) getPortData(coeffPort)).getDimSizes(2);
    }

    /**
     * Sums the two height-side zp values from ConvParams, and calcOutputShape adds the total to
     * the input height. getZpW sums the width-side pair the same way.
     */
    protected int getZpH() {
        return getConvParams().getZpHLow() + getConvParams().getZpHTop();
    }

    protected int getZpW() {
        return getConvParams().getZpWLeft() + getConvParams().getZpWRight();
    }

    /**
     * Input height and width come from ifmap dims 1 and 2, and kernel height and width from coeff
     * dims 1 and 2. Output size is floor((h + zpH - kH) / sH) + 1, so h=8, zpH=2, kH=3, sH=2 gives
     * floor(7/2)+1 = 4. Floor on a double rounds toward negative infinity, so a numerator of -1
     * with sH=2 gives floor(-0.5)+1 = 0, not 1.
     */
    @Override
    public void calcOutputShape() {
        int h = ((SbData) getPortData(ifmapPort)).getDimSizes(1);
        int w = ((SbData) getPortData(ifmapPort)).getDimSizes(2);
        int zpH = getZpH();
        int zpW = getZpW();
        int sH = getConvParams().getStrideH();
        int sW = getConvParams().getStrideW();
        int kH = getKh();
        int kW = getKW();
        // Output channels are coeff dim 4 times dim 0, divided by 32. For example, 32 and 32 give
        // 1024/32 = 32, which with ofmapSimd 32 makes the last mantissa dimension 1. Integer
        // division truncates, so a count below ofmapSimd gives 0.
        int och = ((SbData) getPortData(coeffPort)).getDimSizes(4) * ((SbData) getPortData(coeffPort)).getDimSizes(0) / 32;

        int ofmapH = (int) Math.floor((double)(h + (zpH - kH)) / sH) + 1;
        int ofmapW = (int) Math.floor((double)(w + (zpW - kW)) / sW) + 1;

        Shape ofmapMantShape = Shape.of(ofmapSimd, ofmapH, ofmapW, och / ofmapSimd);
        // Only the SIMD dimension of the exponent part is sized; the other three dimensions are 1.
        Shape ofmapExpShape = Shape.of(ofmapSimd, 1, 1, 1);

        SbData ofmap = new SbData(ofmapMantShape, ofmapExpShape);
        // Replaces the ofmap port's data, so any earlier output SbData is dropped.
        setOutPort(ofmapPort, ofmap);
    }
}
