/*
 * Describes a max-pooling stage on a 4-dimensional (simd,H,W,C) input. Kernel, stride and padding
 * are kept as named parameters, and the output port's mantissa and exponent shapes are derived
 * from them. The box then becomes a MaxPoolingTdb that carries the input and output tensor
 * descriptors plus the same eight values. The main constructor sets the parameters and the input
 * port before calling calcOutputShape, because that method reads both.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.MaxPoolingTdb;

public class MaxPoolingSb extends ShapeBox  {

	public static String inPort = "input";
	public static String outPort = "output";

	public MaxPoolingSb(String tag, SbData input, int kernelH, int kernelW, int strideH, int strideW, int padTop, int padBot, int padLeft, int padRight) {
		super(tag);
		setParams(kernelH, kernelW, strideH, strideW, padTop, padBot, padLeft, padRight);
		setInPort(inPort, input);
		setOutPort(outPort, new SbData());
		// The dimension check runs only when the JVM has assertions enabled, and it runs after the
		// input port is already set.
		assert (((SbData)getPortData(inPort)).getMant().getDimSizes().size() == 4) : "input should have 4 dimensions: (simd,H,W,C)";
		calcOutputShape();
	}
	public MaxPoolingSb(MaxPoolingSb other) {
		super(other);
		// Reads the eight values through the getters, which look them up by the same keys
		// setParams writes, so a renamed key must change in both places.
		setParams(other.getKh(), other.getKw(), other.getSh(), other.getSw(), other.getPt(), other.getPb(), other.getPl(), other.getPr());
	}

	@Override
	public MaxPoolingSb copy() {
		return new MaxPoolingSb(this);
	}

	@Override
	public void calcOutputShape() {
		int simd = ((SbData)getPortData(inPort)).getMant().getDimSizes(0);
		// Output height is (H + top + bottom - kernel) / stride + 1; for example H=32, pads 1 and
		// 1, kernel 2, stride 2 gives (32+2-2)/2+1 = 17, and width follows the same rule with left
		// and right padding.
		int outputH = Calc.trustedDiv(((SbData)getPortData(inPort)).getMant().getDimSizes(1) + getPt() + getPb() - getKh(), getSh()) + 1;
		int outputW = Calc.trustedDiv(((SbData)getPortData(inPort)).getMant().getDimSizes(2) + getPl() + getPr() - getKw(), getSw()) + 1;
		int outputC = ((SbData)getPortData(inPort)).getMant().getDimSizes(3);
		// The output keeps the input's simd count and channel exponent size but collapses the H
		// and W exponent dimensions to 1.
		int outExpC = ((SbData)getPortData(inPort)).getExp().getDimSizes(3);
		SbData output = new SbData(new Shape(new int[] {simd, outputH, outputW, outputC}), new Shape(new int[] {simd, 1, 1, outExpC}));
		setOutPort(outPort, output);
	}

	public int getKh() {
		return getParamData("kernelH").getInt();
	}

	public int getKw() {
		return getParamData("kernelW").getInt();
	}

	public int getSh() {
		return getParamData("strideH").getInt();
	}

	public int getSw() {
		return getParamData("strideW").getInt();
	}

	/**
	 * Padding is stored under the keys zpHTop, zpHLow, zpWLeft and zpWRight, while the constructor
	 * names them padTop, padBot, padLeft and padRight.
	 */
	public int getPt() {
		return getParamData("zpHTop").getInt();
	}

	public int getPb() {
		return getParamData("zpHLow").getInt();
	}

	public int getPl() {
		return getParamData("zpWLeft").getInt();
	}

	public int getPr() {
		return getParamData("zpWRight").getInt();
	}

	public void setParams(int kernelH_val, int kernelW_val, int strideH_val, int strideW_val, int padTop_val, int padBot_val, int padLeft_val, int padRight_val) {
		setParamData("kernelH", kernelH_val);
		setParamData("kernelW", kernelW_val);
		setParamData("strideH", strideH_val);
		setParamData("strideW", strideW_val);
		setParamData("zpHTop", padTop_val);
		setParamData("zpHLow", padBot_val);
		setParamData("zpWLeft", padLeft_val);
		setParamData("zpWRight", padRight_val);
	}

	@Override
	public MaxPoolingTdb toTdBox() {
		// Descriptors are built from the current port data, so the output port must already hold
		// the shape calcOutputShape produced.
		MaxPoolingTdb maxPoolingTdb = new MaxPoolingTdb(this.getTag(), new EtensorDescriptor((SbData)getPortData(inPort)),
														new EtensorDescriptor((SbData)getPortData(outPort)),
														this.getKh(), this.getKw(),
														this.getSh(), this.getSw(),
														this.getPt(), this.getPb(), this.getPl(), this.getPr());
		return maxPoolingTdb;
	}
}
