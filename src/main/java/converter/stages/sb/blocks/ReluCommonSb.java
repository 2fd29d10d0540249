/*
 * Holds the settings of a quantized activation block and works out the shape of its output tensor.
 * Each setter writes its value both to the inherited named-parameter store and to a matching
 * field. Two settings are the exception: outSimd lives only in its field, and coeffMlPowOf2 lives
 * only in the store. Some getters read the field and others read the store, so values must go
 * through the setters to stay in step. calcOutputShape regroups the input's channels into vectors
 * of outSimd entries and must run after the input port and outSimd are set.
 */
package converter.stages.sb.blocks;

import converter.stages.sb.blocks.lynx.QuantSb;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;

import services.math.general.Layouts;

public class ReluCommonSb extends QuantSb {
	public static String lutPort = "lut";
	public static String convOutputExpParamName = "convOutputExp";
	
	protected String nonLinear;
	protected boolean inputUnsigned;
	protected int ofmapExp;
	protected int activationInExp;
	protected int activationOutExp;
	protected int reluThHigh;
	protected int padding;
	protected int convOutputExp;
	/**
	 * Number of channels packed into each output vector. It is the divisor in calcOutputShape, so
	 * it must be positive before that runs.
	 */
	protected int outSimd; 

	public ReluCommonSb(String tag) {
		super(tag);
	}
	
	public ReluCommonSb(QuantSb other) {
		super(other);
	}
	
	/**
	 * Copies through the setters after super(other), so the parameter store and the fields both
	 * hold the source's values. outSimd is copied on its own because no parameter entry carries
	 * it.
	 */
	public ReluCommonSb(ReluCommonSb other) {
		super(other);
		setOfmapExp(other.getOfmapExp());
		setInputUnsigned(other.getInputUnsigned());
		setReluThHigh(other.getReluThHigh());
		setNonLinear(other.getNonLinear());
		setPadding(other.getPadding());
		setActivationInExp(other.getActivationInExp(), other.getActivationOutExp());
		setConvOutputExpParam(other.convOutputExp);
		setOutSimd(other.outSimd);
	}
	
	@Override
	public ReluCommonSb copy() {
		return new ReluCommonSb(this);
	}
	
	
	
	public  void setOutSimd(int outSimd) {
		this.outSimd = outSimd;
	}
	
	public int getOutSimd() {
		return this.outSimd;
	}
	
	protected void setConvOutputExpParam(int convOutputExp) {
		setParamData(convOutputExpParamName, new Param(convOutputExp));
		this.convOutputExp = convOutputExp;
	}
	
	public int getConvOutputExpParam() {
		return convOutputExp;
	}

	public void setPadding(int padding) {
		setParamData("padding", new Param(padding));
		this.padding = padding;
	}
	
	public int getPadding() {
		return padding;
	}

	public int getReluThHigh() {
		return this.reluThHigh;
	}
	
	public void setReluThHigh(int reluThHigh) {
		setParamData("reluThHigh", new Param(reluThHigh));
		this.reluThHigh=reluThHigh;
	}
	

	public int getOfmapExp() {
		return ofmapExp;
	}
	
	public void setOfmapExp(int ofmapExp) {
		setParamData("ofmapExp", new Param(ofmapExp));
		this.ofmapExp = ofmapExp;
	}
	

	/**
	 * Reads the parameter store, not the inputUnsigned field, so callers see whatever value the
	 * store holds under that key.
	 */
	public boolean getInputUnsigned() {
		return getParamData("inputUnsigned").getBoolean();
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
		return getParamData("nonLinear").getString();
	}
	

	public void setActivationInExp(int activationInExp, int activationOutExp) {
		setParamData("activationInExp", new Param(activationInExp));
		this.activationInExp=activationInExp;

		setParamData("activationOutExp", new Param(activationOutExp));
		this.activationOutExp=activationOutExp;
	}
	
	public int getActivationInExp() {
		return getParamData("activationInExp").getInt();
	}
	
	public int getActivationOutExp() {
		return getParamData("activationOutExp").getInt();
	}
	
	
	public boolean getCoeffMlPowOf2() {
		return getParamData("coeffMlPowOf2").getBoolean();
	}
	
	public void setCoeffMlPowOf2(boolean coeffMlPowOf2) {
		this.setParamData("coeffMlPowOf2", coeffMlPowOf2);
	}
	
	@Override
	public void calcOutputShape() {
		SbData ifmap = (SbData) super.getPortData(ifmapPort);
		Shape ifmapMantShape = ifmap.getMant();
		// Dims 1 and 2 of the input mantissa carry height and width, and they pass to the output
		// unchanged.
		int outH = ifmapMantShape.getDimSizes(1);
		int outW = ifmapMantShape.getDimSizes(2);
		int ifmapChGrp = ifmapMantShape.getDimSizes(3);
		// Total channels are the input's dim 3 times its dim 0. For example, dims 32 and 4 give
		// och 128; with outSimd 16 the last output dim is 8. A partly filled output vector counts,
		// as in QActQTransformSb: 8 channels with outSimd 32 give 1.
		int och = ifmapChGrp * ifmapMantShape.getDimSizes(0);
		
		Shape outMantShape = Shape.setByIndexList(Layouts.mHWM.asList(), outSimd, outH, outW, (int) Math.ceil((double) och / outSimd));
		
		// The exponent has one outSimd-wide vector for the whole tensor, with size 1 in height,
		// width and channel groups.
		Shape outExpShape = Shape.setByIndexList(Layouts.mHWM.asList(), outSimd, 1, 1, 1);
		
		// The output is tagged FLP_VIRTUAL whatever the input type is.
		super.setOutPort(ofmapPort, new SbData(outMantShape, outExpShape, EtensorType.FLP_VIRTUAL));
	}


}
