/*
 * Describes a global average pool over a four-dimensional input laid out as (simd, H, W, C). The
 * output shape keeps simd and the channel count and collapses H and W to 1. Four integers
 * (normalization mantissa, normalization exponent, output exponent and input exponent) live only
 * as named parameter data, and the getters read them back by name. The constructor stores the
 * parameters and input and places an empty output. It then asserts rank 4, which is checked only
 * when assertions are enabled, before computing the real output.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

/**
 * Calculate output Shape for global average pool operation.
 */
public class GlobalAvgPool1ChSb extends ShapeBox {
	public static String inPort = "ifmap";
	public static String outPort = "ofmap";

	public static String normFactMantName = "normFactMant";
	public static String normFactExpName = "normFactExp";
	public static String expOutName = "expOut";
	public static String expInName = "expIn";

	/**
	 * Create global average pool block with the given normalization params.
	 * 
	 * @param tag
	 */
	public GlobalAvgPool1ChSb(String tag, SbData input, int normFactMant, int normFactExp, int expOut, int expIn) {
		super(tag);
		setParams(normFactMant, normFactExp, expOut, expIn);

		setInPort(inPort, input);
		setOutPort(outPort, new SbData());

		assert ((SbData) getPortData(inPort)).getMant().getDimSizes().size() == 4 : "input should have 4 dimensions: (simd,H,W,C)";

		calcOutputShape();
	}

	/**
	 * Copy constructor.
	 * @param orig
	 */
	public GlobalAvgPool1ChSb(GlobalAvgPool1ChSb orig) {
		super(orig);
		// Reads the four values from the original's parameter data through the getters and writes
		// them again under the same names on this copy.
		setParams(orig.getNormFactMant(),orig.getNormFactExp(),orig.getExpOut(),orig.getExpIn());
	}

	/**
	 * Deep copy.
	 */
	public GlobalAvgPool1ChSb copy() {
		return new GlobalAvgPool1ChSb(this);
	}

	@Override
	public void calcOutputShape() {
		/**
		 * The output keeps simd and channels; H and W are reduced to 1: (simd,1,1,C)
		 */
		int simd = ((SbData) getPortData(inPort)).getMant().getDimSizes(0);
		int outputH = 1;
		int outputW = 1;
		int outputC = ((SbData) getPortData(inPort)).getMant().getDimSizes(3);
		// The exponent's channel count comes from dimension 3 of the exponent shape, not the
		// mantissa, so the two can differ. For example, mantissa (32,7,7,64) with exponent
		// (32,7,7,1) gives output mantissa (32,1,1,64) and exponent (32,1,1,1).
		int outExpC = ((SbData) getPortData(inPort)).getExp().getDimSizes(3);

		SbData output = new SbData(new Shape(new int[]{simd,outputH,outputW,outputC}),new Shape(new int[]{simd,1,1,outExpC}));
		setOutPort(outPort, output);
	}

	public int getNormFactMant() {
		return getParamData(normFactMantName).getInt();
	}

	public int getNormFactExp() {
		return getParamData(normFactExpName).getInt();
	}

	public int getExpOut() {
		return getParamData(expOutName).getInt();
	}

	public int getExpIn() {
		return getParamData(expInName).getInt();
	}

	public void setParams(int normFactMant, int normFactExp, int expOut, int expIn){
		this.setParamData(normFactMantName,normFactMant);
		this.setParamData(normFactExpName,normFactExp);
		this.setParamData(expOutName,expOut);
		this.setParamData(expInName,expIn);
	}
}
