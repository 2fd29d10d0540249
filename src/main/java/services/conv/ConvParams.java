/*
 * Holds a convolution's per-axis strides, four-sided zero padding, a width dilation, a transpose
 * flag and two extra stride values. It converts them to and from a string-keyed Param map and
 * computes output height and width from an input and kernel size. Constructors delegate to the
 * six-stride-and-padding form where they can, and the public fields and the getters and setters
 * reach the same state.
 */
package services.conv;

import dsp.common.Param;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConvParams {
	public int sH, sW; //strideH, strideW
	public int zpHTop, zpHLow, zpWLeft, zpWRight; //zeroPadHTop, zeroPadHLow, zeroPadWLeft, zeroPadWRight
	/**
	 * Defaults to 1 and changes only through a constructor that takes dW or the copy constructor.
	 * toParam doesn't write it and getOfmapHW doesn't read it.
	 */
	public int dW = 1;
	/**
	 * Stays false unless a boolean-taking constructor, the copy constructor, fromParam or
	 * setTranspose sets it; when true, getOfmapHW switches to its transposed formula.
	 */
	public boolean transpose = false;

	/**
	 * Stays 0 unless the eight-int constructor or the copy constructor sets them; toParam writes
	 * them, but fromParam doesn't read them back.
	 */
	public int stridePPH, stridePPW;
	
	/**
	 * The map key that toParam and fromParam share for the transpose flag.
	 */
	public static final String transposeName = "convTrp";
	

	/**
	 * Uses stride 1 on both axes and no padding.
	 */
	public ConvParams() {
		this(1, 1, 0, 0, 0, 0);
	}
	public ConvParams(int strideH, int strideW) {
		this(strideH, strideW, 0, 0, 0, 0);
	}
	/**
	 * Four ints mean padding with unit strides, while the two-int overload above means strides
	 * with no padding; the overloads differ only in argument count.
	 */
	public ConvParams(int zpHTop, int zpHLow, int zpWLeft, int zpWRight) {
		this(1, 1, zpHTop, zpHLow, zpWLeft, zpWRight);
	}

	public ConvParams(int strideH, int strideW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight) {
		this.sH = strideH;
		this.sW = strideW;
		this.zpHTop = zpHTop;
		this.zpHLow = zpHLow;
		this.zpWLeft = zpWLeft;
		this.zpWRight = zpWRight;
	}

	/**
	 * Sets dW directly instead of delegating, and leaves transpose false and both stridePP values
	 * 0.
	 */
	public ConvParams(int strideH, int strideW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight, int dW) {
		this.sH = strideH;
		this.sW = strideW;
		this.zpHTop = zpHTop;
		this.zpHLow = zpHLow;
		this.zpWLeft = zpWLeft;
		this.zpWRight = zpWRight;
		this.dW = dW;
	}

	/**
	 * Delegates the first six values, so dW stays 1 and transpose stays false.
	 */
	public ConvParams(int strideH, int strideW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight, int stridePPH, int stridePPW) {
		this(strideH, strideW, zpHTop, zpHLow, zpWLeft, zpWRight);
		this.stridePPH = stridePPH;
		this.stridePPW = stridePPW;
	}

	public ConvParams(int strideH, int strideW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight, boolean transpose) {
		this.sH = strideH;
		this.sW = strideW;
		this.zpHTop = zpHTop;
		this.zpHLow = zpHLow;
		this.zpWLeft = zpWLeft;
		this.zpWRight = zpWRight;
		this.transpose = transpose;
	}

	public ConvParams(int strideH, int strideW, int zpHTop, int zpHLow, int zpWLeft, int zpWRight, int dW, boolean transpose) {
		this.sH = strideH;
		this.sW = strideW;
		this.zpHTop = zpHTop;
		this.zpHLow = zpHLow;
		this.zpWLeft = zpWLeft;
		this.zpWRight = zpWRight;
		this.transpose = transpose;
		this.dW = dW;
	}

	/**
	 * Copies every field through the getters, including dW, transpose and both stridePP values.
	 */
	public ConvParams(ConvParams other) {
		this(other.getStrideH(), other.getStrideW(), other.getZpHTop(), other.getZpHLow(), other.getZpWLeft(), other.getZpWRight(), other.getDilationW(), other.isTranspose());
		this.stridePPH = other.getStridePPH();
		this.stridePPW = other.getStridePPW();
	}

	/**
	 * LinkedHashMap keeps insertion order, so iteration yields the keys in the order written here.
	 * dW is not written.
	 */
	public Map<String, Param> toParam() {
		Map<String, Param> param = new LinkedHashMap<String, Param>();

		param.put("strideH", new Param(sH));
		param.put("strideW", new Param(sW));
		param.put("zpHTop", new Param(zpHTop));
		param.put("zpHLow", new Param(zpHLow));
		param.put("zpWLeft", new Param(zpWLeft));
		param.put("zpWRight", new Param(zpWRight));
		param.put("stridePPH", new Param(stridePPH));
		param.put("stridePPW", new Param(stridePPW));
		param.put(transposeName, new Param(transpose));

		return param;
	}

	/**
	 * Reads seven keys. A missing key makes get return null, and the following getInt or
	 * getBoolean call then throws NullPointerException. The result always has dW 1 and stridePPH
	 * and stridePPW 0, whatever the map holds.
	 */
	public static ConvParams fromParam(Map<String, Param> params) {

		int sH = params.get("strideH").getInt();
		int sW = params.get("strideW").getInt();
		int zpHT = params.get("zpHTop").getInt();
		int zpHL = params.get("zpHLow").getInt();
		int zpWL = params.get("zpWLeft").getInt();
		int zpWR = params.get("zpWRight").getInt();
		boolean transpose = params.get(transposeName).getBoolean();

		return new ConvParams(sH, sW, zpHT, zpHL, zpWL, zpWR, transpose);
	}

	public int getStrideH() {
		return sH;
	}

	public void setStrideH(int strideH) {
		this.sH = strideH;
	}

	public int getStrideW() {
		return sW;
	}

	public void setStrideW(int strideW) {
		this.sW = strideW;
	}

	public int getDilationW() {
		return dW;
	}

	public int getZpHTop() {
		return zpHTop;
	}

	public void setZpHTop(int zpHTop) {
		this.zpHTop = zpHTop;
	}

	public int getZpHLow() {
		return zpHLow;
	}

	public void setZpHLow(int zpHLow) {
		this.zpHLow = zpHLow;
	}

	public int getZpWLeft() {
		return zpWLeft;
	}

	public void setZpWLeft(int zpWLeft) {
		this.zpWLeft = zpWLeft;
	}

	public int getZpWRight() {
		return zpWRight;
	}

	public void setZpWRight(int zpWRight) {
		this.zpWRight = zpWRight;
	}

	public boolean isTranspose() {
		return transpose;
	}

	public void setTranspose(boolean transpose) {
		this.transpose = transpose;
	}

	/**
	 * Forwards to the static overload with this object's settings.
	 */
	public Tuple2<Integer, Integer> getOfmapHW(int kH, int kW, int ifmapH, int ifmapW) {
		return getOfmapHW(this, kH, kW, ifmapH, ifmapW);
	}

	public int getStridePPH() {
		return stridePPH;
	}

	public int getStridePPW() {
		return stridePPW;
	}


	//Converts input tensor shape to output tensor shape given the conv configuration
	public static Tuple2<Integer, Integer> getOfmapHW(ConvParams convParams, int kH, int kW, int ifmapH, int ifmapW) {

		int zpH = convParams.getZpHTop() + convParams.getZpHLow();
		int zpW = convParams.getZpWLeft() + convParams.getZpWRight();

		int sH = convParams.getStrideH();
		int sW = convParams.getStrideW();


		// Transpose example: ifmapH 3, stride 2, kH 3, no padding gives zpH 4 and ifmapH 5 with
		// stride 1, so the result is 5 + 4 - 3 + 1 = 7.
		if (convParams.transpose) {
			// Adds kH-1 on each side so that every kernel position overlapping the stretched input
			// yields an output.
			zpH += 2*(kH-1);
			zpW += 2*(kW-1);

			// Inserts sH-1 gaps between neighbouring input rows, for example 3 rows at stride 2
			// become 3 + 1*2 = 5.
			ifmapH += (sH-1)*(ifmapH-1);
			ifmapW += (sW-1)*(ifmapW-1);

			// The stride has already been absorbed into the stretched input, so the final formula
			// steps by 1.
			sH = 1;
			sW = 1;
		}
		

		// Example: ifmapH 5, padding 1+1, kH 3, sH 2 gives floor(4/2)+1 = 3. Math.floor rounds a
		// negative quotient downward, so an input smaller than the kernel can give 0 or less, for
		// example floor(-3/2.0)+1 = -1.
		int ofmapH = (int)Math.floor((double)(ifmapH + (zpH - kH))/sH) + 1;
		int ofmapW = (int)Math.floor((double)(ifmapW + (zpW - kW))/sW) + 1;

		return new Tuple2<Integer, Integer>(ofmapH, ofmapW);
	}
	
	/**
	 * The dilated kernel spans kernel + (kernel-1)*(dilation-1). Example: kernel 3, dilation 2
	 * spans 5, and outSize 4 at stride 2 needs 5 + 3*2 = 11 inputs.
	 */
	public static int getMinInputSize(int outSize, int kernel, int stride, int dilation) {
		int paddedKernel = kernel + (kernel-1) * (dilation-1);
		return paddedKernel + (outSize-1)*stride;
	}

	@Override
	public String toString() {
		return "ConvParams [strideH=" + sH + ", strideW=" + sW + ", zpHTop=" + zpHTop + ", zpHLow=" + zpHLow + ", zpWLeft="
		       + zpWLeft + ", zpWRight=" + zpWRight + "transpose" + transpose + "]";
	}

}
