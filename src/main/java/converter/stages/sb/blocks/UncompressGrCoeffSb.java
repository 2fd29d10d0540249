/*
 * Derives a five-dimensional output mantissa and exponent shape from the input mantissa shape, the
 * mask count and the group size. The constructor that takes input data sets the input port and
 * computes the output at once, while the tag-only constructor leaves both ports with empty SbData
 * until calcOutputShape is called.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;

import java.util.Arrays;
import java.util.List;

public class UncompressGrCoeffSb extends ShapeBox {

	private int numOfMasks;

	public static String inPort = "in";
	public static String outPort = "out";

	private int groupsize;
	private int decompsitionType;
	private int masksConcatDim;

	public int getGroupSize() {
		return groupsize;
	}

	public int getdecompsitionType() {
		return decompsitionType;
	}

	public int getmasksConcatDim() {
		return masksConcatDim;
	}

	/**
	 * calcOutputShape later needs an input whose mantissa has at least five dims, since it reads
	 * indices 0 to 4.
	 */
	public UncompressGrCoeffSb(String tag, int numOfMasks, int groupSize, int masksConcatDim) {
		super(tag);
		this.numOfMasks = numOfMasks;
		this.groupsize = groupSize;
		this.masksConcatDim = masksConcatDim;
		super.setInPort(inPort, new SbData());
		super.setOutPort(outPort, new SbData());
	}

	public UncompressGrCoeffSb(String tag, int numOfMasks, int groupSize, int masksConcatDim, SbData in) {
		this(tag, numOfMasks, groupSize, masksConcatDim);
		super.setInPort(inPort, in);

		calcOutputShape();
	}

	public UncompressGrCoeffSb(UncompressGrCoeffSb other) {
		super(other);
		this.numOfMasks = other.numOfMasks;
		this.masksConcatDim = other.masksConcatDim;
		this.groupsize = other.groupsize;

	}

	@Override
	public UncompressGrCoeffSb copy() {
		return new UncompressGrCoeffSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData in = (SbData) super.getPortData(inPort);
		List<Integer> inMant = new Shape(in.getMant()).getDimSizes();
		List<Integer> outMant = null;
		List<Integer> outExp = null;
		// Integer division: a dim 0 of 64 gives 2, and any dim 0 below 32 gives 0, which makes
		// totalChSize 0.
		int coeffOchFactor = inMant.get(0) / 32;
		// Input dim 4 times that factor, scaled by Calc.trustedDiv(1.0, groupsize), then truncated
		// toward zero by the int cast.
		int totalChSize = (int) (inMant.get(4) * coeffOchFactor * Calc.trustedDiv(1.0, groupsize));

		// Input dims 1 and 2 pass through, input dim 3 is not read, and the mask count takes its
		// place.
		outMant = Arrays.asList(32, inMant.get(1), inMant.get(2), this.numOfMasks, totalChSize);
		outExp = Arrays.asList(32, 1, 1, this.numOfMasks, totalChSize);
		SbData output = new SbData(new Shape(outMant), new Shape(outExp));

		super.setOutPort(outPort, output);

	}

}
