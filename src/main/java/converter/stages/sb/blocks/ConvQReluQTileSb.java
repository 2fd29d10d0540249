/*
 * Describes one tile of a convolution followed by an activation (Relu by default) and output
 * quantization as a shape box with coeff, bias, ifmap and deltaQInfo inputs, an optional lut input
 * and an ofmap output. Most setters both store a field and write the same value into the block's
 * named params. The constructors chain from the simplest to richer forms, and each rich form calls
 * calcOutputShape again after its extra settings. That method derives the ofmap mantissa and
 * exponent shapes from the tile size, strides, dilation, kernel-size params, coeff output channels
 * and ofmapSimd, so all of these must be set before it runs.
 */
package converter.stages.sb.blocks;

import evsaTec.advisors.common.Provider;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import services.conv.ConvParams;
import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;

/**
 * This class represents a dsp block for convQReluQ tile operation with shape box
 * Input/Output tensors that includes Q Scalar information
 * */
public class ConvQReluQTileSb extends ShapeBox {

    // available input ports
    public static String coeffPort = "coeff";
    public static String biasPort = "bias";
    public static String ifmapPort = "ifmap";
    public static String deltaQInfoPort  = "deltaQInfo";
    // available output ports
    public static String ofmapPort = "ofmap";
    // lookup table input port
    public static String lutPort = "lut";




    // available params
    public static String coeffUnsignedName = "coeffUnsigned";
    /**
     * Param keys written by setCoeffUnsigned and setCoeffExpVal; other classes can look the values
     * up through these names.
     */
    public static String coeffExpValName = "coeffExpVal";

    /**
     * Supplies the strides and width dilation read by calcOutputShape; setConvParams also mirrors
     * it into the params.
     */
    protected ConvParams convParams;
    protected int ifmapExp;
    protected int coeffExpVal;
    protected boolean inputUnsigned;
    protected boolean coeffUnsigned;
    protected int ofmapExp;
    protected int activationInExp;
    protected int activationOutExp;
    protected String nonLinear;
    protected int reluThHigh;
    protected int padding;
    protected TileParams tileParams;
    /**
     * Selects the alternative output layout in calcOutputShape, where width is split across SIMD
     * lanes instead of channels.
     */
    protected boolean isSmallOutChOpt;
    /**
     * Becomes the last output dimension when small-output-channel mode is on.
     */
    protected int simdInDimOrigSize;
    private ConvRoutineParams convRoutineParams;
    private ConvTypeEnum convTypeEnum;
    /**
     * First dimension of both output shapes and the divisor for width or channels; kept only as a
     * field, since setOfmapSimd writes no param.
     */
    protected int ofmapSimd;

    /**
     * Gives empty port tensors and default params but computes no output shape; tile params stay
     * null and no kernel params are written, so calcOutputShape cannot run until those are set.
     */
    public ConvQReluQTileSb(String tag) {
        super(tag);
        // set in ports
        setInPort(coeffPort, new SbData());
        setInPort(biasPort, new SbData());
        setInPort(ifmapPort, new SbData());
        setInPort(deltaQInfoPort, new SbData());
        setOutPort(ofmapPort, new SbData());

        // init params
        convTypeEnum = ConvTypeEnum.CONV2D;
        setOfmapExp(0);
        setIfmapExp(0);
        // 2^15 - 1 = 32767, the largest signed 16-bit value.
        setReluThHigh((int) (Math.pow(2, 16-1) - 1));
        setConvParams(new ConvParams());
        setNonLinear("Relu");
        setActivationInOutExp(0,0);
        setPadding(0);
        setCoeffUnsigned(false);
    }

    /**
     * Kernel sizes go into the params because getKH and getKW read them back from there during
     * calcOutputShape. This form does not call setNonLinear, setReluThHigh, setOfmapExp or
     * setPadding, so those fields keep Java defaults (null or 0).
     */
    public ConvQReluQTileSb(String tag, ConvParams convParams , TileParams tileParams, SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo,
                            int activationInExp, int activationOutExp, int kernelH, int kernelW, int ofmapSimd){
        super(tag);
        setInPort(coeffPort, coeff);
        setInPort(biasPort, bias);
        setInPort(ifmapPort, ifmap);
        setInPort(deltaQInfoPort, deltaQInfo);
        setOutPort(ofmapPort, new SbData());
        setActivationInOutExp(activationInExp, activationOutExp);
        setConvParams(convParams);
        setTileParams(tileParams);
        setParamData("kernelW", kernelW);
        setParamData("kernelH", kernelH);
        this.isSmallOutChOpt = false;
        this.convTypeEnum = ConvTypeEnum.CONV2D;

        // Must precede calcOutputShape, which divides by ofmapSimd.
        setOfmapSimd(ofmapSimd);
        calcOutputShape();
        setCoeffUnsigned(false);
    }

    public ConvQReluQTileSb(String tag, ConvParams convParams , TileParams tileParams, SbData coeff, SbData bias, SbData ifmap,
                            SbData deltaQInfo, int activationInExp, int activationOutExp, String nonLinear,
                            SbData lut, int padding, int kernelH, int kernelW, int ofmapSimd){
        // Adds the non-linearity name, the lut input port and padding on top of the base form,
        // then rebuilds the output port.
        this(tag, convParams,tileParams, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, kernelH, kernelW, ofmapSimd);
        setNonLinear(nonLinear);
        setInPort(lutPort, lut);
        setPadding(padding);
        calcOutputShape();
    }

    // constructor for the small output channels optimization mode
    public ConvQReluQTileSb(String tag, ConvParams convParams, TileParams tileParams, SbData coeff, SbData bias, SbData ifmap,
                            SbData deltaQInfo, int activationInExp, int activationOutExp, String nonLinear, SbData lut, int padding,
                            boolean isWsimdIndexInOutput, int simdInDimOrigSize, ConvTypeEnum convTypeEnum, int kernelH, int kernelW, int ofmapSimd) {
        // Chains through the non-linear form, whose shape used the normal channel layout; mode and
        // simdInDimOrigSize are set after it and the shape is recomputed so the small-channel
        // layout takes effect.
        this(tag, convParams, tileParams, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp,
                nonLinear, lut, padding, kernelH, kernelW, ofmapSimd);
        this.convTypeEnum = convTypeEnum;
        setSmallOutChOptMode(isWsimdIndexInOutput);
        setSimdInDimOrigSize(simdInDimOrigSize);
        calcOutputShape();
    }

    /**
     * Rebuilds a block from source's configuration with new input tensors and a new ofmapSimd.
     * Kernel sizes are not written here; the params assigned from source at the line below must
     * provide kernelH and kernelW for calcOutputShape.
     */
    public ConvQReluQTileSb(String tag, ConvQReluQTileSb source, SbData coeff, SbData bias, SbData ifmap,
                            SbData deltaQInfo, int ofmapSimd){
        super(tag);
        setInPort(coeffPort, coeff);
        setInPort(biasPort, bias);
        setInPort(ifmapPort, ifmap);
        setInPort(deltaQInfoPort, deltaQInfo);
        setOutPort(ofmapPort, new SbData());

        setTileParams(source.getTileParams());
        setConvParams(source.getConvParams());
        setOfmapExp(source.getOfmapExp());
        setIfmapExp(source.getIfmapExp());
        setInputUnsigned(source.getInputUnsigned());
        setReluThHigh(source.getReluThHigh());
        setNonLinear(source.getNonLinear());
        setPadding(source.getPadding());
        setActivationInOutExp(source.getActivationInExp(), source.getActivationOutExp());
        setCoeffUnsigned(source.getCoeffUnsigned());
        setCoeffExpVal(source.getCoeffExpVal());
        setSmallOutChOptMode(source.isSmallOutChOpt);
        setSimdInDimOrigSize(source.simdInDimOrigSize);
        this.params = source.getParams();
        setConvRoutineParams(source.getConvRoutineParams());
        setOfmapSimd(ofmapSimd);
        // The output channels now come from the new coeff tensor and the width split from the new
        // ofmapSimd.
        calcOutputShape();
    }

    public ConvRoutineParams getConvRoutineParams() {
        return convRoutineParams;
    }

    /**
     * A null value is accepted and stored; params are only written when it is non-null.
     */
    public void setConvRoutineParams(ConvRoutineParams convRoutineParams) {
        this.convRoutineParams = convRoutineParams;
        if (convRoutineParams != null) {
            setParamData(convRoutineParams.toParam());
        }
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

    public void setIfmapExp(int ifmapExp) {
        // Stored under the key "impafExp", not the field name, so readers of this param must use
        // that key.
        setParamData("impafExp", new Param(ifmapExp));
        this.ifmapExp = ifmapExp;
    }

    public int getIfmapExp() {
        return this.ifmapExp;
    }

    public void setActivationInOutExp(int activationInExp, int activationOutExp){
        setParamData("activationInExp", new Param(activationInExp));
        this.activationInExp = activationInExp;
        setParamData("activationOutExp", new Param(activationOutExp));
        this.activationOutExp = activationOutExp;
    }

    public void setSmallOutChOptMode(boolean isWSimdInOutput){
        setParamData("smallChannelsOptMode", new Param(isWSimdInOutput));
        this.isSmallOutChOpt = isWSimdInOutput;
    }

    public boolean getSmallOutChOptMode(){
        return this.isSmallOutChOpt;
    }

    public int getActivationInExp(){
        return this.activationInExp;
    }
    public int getActivationOutExp(){
        return this.activationOutExp;
    }

    public boolean getInputUnsigned() {
        return inputUnsigned;
    }

    public void setInputUnsigned(boolean inputUnsigned) {
        setParamData("inputUnsigned", new Param(inputUnsigned));
        this.inputUnsigned = inputUnsigned;
    }

    public void setCoeffUnsigned(boolean coeffUnsigned) {
        setParamData(coeffUnsignedName, new Param(coeffUnsigned));
        this.coeffUnsigned = coeffUnsigned;
    }

    public boolean getCoeffUnsigned() {
        return coeffUnsigned;
    }

    public void setCoeffExpVal(int coeffExpVal) {
        setParamData(coeffExpValName, new Param(coeffExpVal));
        this.coeffExpVal = coeffExpVal;
    }

    public void setSimdInDimOrigSize(int simdInDimOrigSize){
        // Written under the key "simdInLogicSize" with a raw int rather than a Param wrapper.
        setParamData("simdInLogicSize", simdInDimOrigSize);
        this.simdInDimOrigSize = simdInDimOrigSize;
    }

    public void setOfmapSimd(int ofmapSimd) {
        this.ofmapSimd = ofmapSimd;
    }

    public int getSimdInDimOrigSize(){
        return this.simdInDimOrigSize;
    }

    public int getCoeffExpVal() {
        return coeffExpVal;
    }

    public ConvParams getConvParams() {
        return convParams;
    }

    public void setConvParams(ConvParams convParams) {
        this.convParams = convParams;
        // Calls toParam on the argument directly, so a null ConvParams throws here.
        setParamData(this.convParams.toParam());
    }

    public TileParams getTileParams() {
        return tileParams;
    }

    public void setTileParams(TileParams tileParams) {
        this.tileParams = tileParams;
        // Same as setConvParams: a null TileParams throws.
        setParamData(this.tileParams.toParam());
    }

    public void setNonLinear(String nonLinear){
        setParamData("nonLinear", new Param(nonLinear));
        this.nonLinear = nonLinear;
    }

    public String getNonLinear(){
        return this.nonLinear;
    }

    /**
     * Base state comes from super(source); the last four fields are assigned directly, so no param
     * entries are written for them here, and the output shape is taken as the base constructor
     * left it rather than recomputed.
     */
    public ConvQReluQTileSb(ConvQReluQTileSb source) {
        super(source);
        setTileParams(source.getTileParams());
        setConvParams(source.getConvParams());
        setOfmapExp(source.getOfmapExp());
        setIfmapExp(source.getIfmapExp());
        setInputUnsigned(source.getInputUnsigned());
        setReluThHigh(source.getReluThHigh());
        setNonLinear(source.getNonLinear());
        setPadding(source.getPadding());
        setActivationInOutExp(source.getActivationInExp(), source.getActivationOutExp());
        setCoeffUnsigned(source.getCoeffUnsigned());
        setCoeffExpVal(source.getCoeffExpVal());
        this.isSmallOutChOpt = source.isSmallOutChOpt;
        this.simdInDimOrigSize = source.simdInDimOrigSize;
        this.convRoutineParams = source.convRoutineParams;
        this.ofmapSimd = source.ofmapSimd;
    }

    @Override
    public ConvQReluQTileSb copy() {
        return new ConvQReluQTileSb(this);
    }

    int getKH(){
        return getParamData("kernelH").getInt();
    }

    int getKW(){
        return getParamData("kernelW").getInt();
    }

    int getCout(){
        // Output channels = dimension 4 of the coeff tensor times the advisor's factor for the
        // coeff mantissa dims, truncated by the int cast; e.g. 16 with factor 2.0 gives 32.
        double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(((SbData)getPortData(coeffPort)).getMant().getDimSizes());
        int och = (int)(((SbData)getPortData(coeffPort)).getDimSizes(4) * coeffOchFactor);
        return och;
    }

    @Override
    public void calcOutputShape() {
        int h = getTileParams().gethLength();
        int w = getTileParams().getwLength();
        int sH = getConvParams().getStrideH();
        int sW = getConvParams().getStrideW();
        int kH = getKH();
        int kW = getKW();
        int dW = getConvParams().getDilationW();
        int och = getCout();

        int simdInDimOrigSize = this.simdInDimOrigSize;
        // Valid-convolution height with no padding term: h=10, kH=3, sH=2 gives floor(7/2)+1 = 4.
        int ofmapH = (int) (Math.floor(((double) h + (0 - kH)) /sH) + 1);
        // Uses the dilated kernel width kW + (kW-1)(dW-1): w=10, kW=3, dW=2 gives width 4, and
        // with sW=1 the result is floor(6/1)+1 = 7.
        int ofmapW = (int) (Math.floor(((double) w + (0 - kW - (kW - 1) * (dW - 1))) /sW) + 1);
        Shape ofmapMantShape;

        // E.g. ofmapW=7 and ofmapSimd=8 give a shape of (8, 1, ofmapH, simdInDimOrigSize), since
        // ceil(7/8) = 1.
        if(isSmallOutChOpt){
            // small out channels optimization: first dim is simd version of width, last dim is channels
            ofmapMantShape = Shape.of(ofmapSimd, (int) Math.ceil((double)ofmapW / ofmapSimd), ofmapH, simdInDimOrigSize);
        }
        else{
            // otherwise, first dim is simd version of channels
            ofmapMantShape = Shape.of(ofmapSimd, ofmapH, ofmapW, (int) Math.ceil((double) och / ofmapSimd));
        }

        // One exponent per SIMD lane, independent of the mantissa layout.
        Shape ofmapExpShape = Shape.of(ofmapSimd, 1, 1, 1);

        SbData ofmap = new SbData(ofmapMantShape, ofmapExpShape);
        setOutPort(ofmapPort, ofmap);
    }
}
