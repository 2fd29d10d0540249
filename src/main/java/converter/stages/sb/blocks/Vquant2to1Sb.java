/*
 * Computes an output shape that halves one chosen dimension and doubles dim 0, for both mantissa
 * and exponent, and turns itself into a Vquant2to1Tdb. Mode, dimIdx, delta exponent and ReLU high
 * threshold are kept in the inherited parameter map under string keys. The tag-only constructor
 * seeds them, and every constructor taking input data sets dimIdx before calling calcOutputShape,
 * which depends on it.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.Vquant2to1Tdb;

public class Vquant2to1Sb extends ShapeBox {

	public static String inPort = "in";
	public static String outPort = "out";
	public static String mode = "mode";
	public static String dimIdx = "dimIdx";
	public static Integer deltaExp = 0;
	public static String reluThHighName = "reluThHigh";

	public static Integer memConstrainL1AToL2 = 0;
	public static Integer memConstrainL1AToL1A = 1;
	/**
	 * Default Constructor
	 * 
	 * @param tag
	 */
	public Vquant2to1Sb(String tag) {
		super(tag);
		super.setInPort(inPort, new SbData());
		super.setOutPort(outPort, new SbData());
		// Defaults are mode -1, dim 3 halved, delta exponent 0 and ReLU high threshold 0, and the
		// other constructors override them after this.
		setMode(-1);
		setDimIdx(3);
		setDeltaShift(0);
		setReluThHigh(0);
	}

	public Vquant2to1Sb(String tag, SbData in) {
		this(tag);
		super.setInPort(inPort, in);
		calcOutputShape();
		// calcOutputShape does not read deltaExp, so resetting it afterwards leaves the output
		// shape unchanged.
		setDeltaShift(0);
	}

	public Vquant2to1Sb(String tag, SbData in, int mode) {
		this(tag);
		setDimIdx(3);
		setMode(mode);
		super.setInPort(inPort, in);
		calcOutputShape();
	}

	public Vquant2to1Sb(String tag, SbData in, int mode, int dimIdx) {
		this(tag);
		setDimIdx(dimIdx);
		setMode(mode);
		super.setInPort(inPort, in);
		calcOutputShape();
		setDeltaShift(0);
	}

	public Vquant2to1Sb(String tag, SbData in, int mode, int dimIdx, int deltaShift) {
		this(tag);
		setDimIdx(dimIdx);
		setMode(mode);
		setDeltaShift(deltaShift);
		super.setInPort(inPort, in);
		calcOutputShape();
	}

	/**
	 * Copy constructor
	 * 
	 * @param other
	 */
	public Vquant2to1Sb(Vquant2to1Sb other) {
		super(other);
	}

	@Override
	public Vquant2to1Sb copy() {
		return new Vquant2to1Sb(this);
	}

	public Integer getDimIdx() {
		return getParamData(dimIdx).getInt();
	}

	/**
	 * Must be a valid index into both the mant and exp shapes whenever calcOutputShape runs.
	 */
	public void setDimIdx(int data) {
		setParamData(dimIdx, new Param(data));
	}

	/**
	 * Halves dim dimIdx and doubles dim 0, for both mant and exp; the exp dim
	 * dimIdx is kept at least 1.
	 */
	@Override
	public void calcOutputShape() {

		SbData inSbData = (SbData) super.getPortData(inPort);
		Shape mantInShape = inSbData.getMant();
		Shape expInShape = inSbData.getExp();
		int dimIdx = getDimIdx();

		// / mant
		Shape mantOutShape = new Shape(mantInShape);
		// Integer halving turns 64 into 32 and an odd 5 into 2, and dim 0 is then doubled, for
		// example 16 to 32.
		mantOutShape.getDimSizes().set(dimIdx, mantInShape.getDimSizes(dimIdx) / 2);
		mantOutShape.getDimSizes().set(0, mantInShape.getDimSizes(0) * 2);

		// / exp
		Shape expOutShape = new Shape(expInShape);
		// The floor of 1 stops an exponent dim of 1 from becoming 0, since 1 / 2 is 0 in integer
		// division.
		expOutShape.getDimSizes().set(dimIdx, Math.max(expInShape.getDimSizes(dimIdx) / 2, 1));
		expOutShape.getDimSizes().set(0, expOutShape.getDimSizes(0) * 2);

		SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
		super.setOutPort(outPort, outSbData);

	}

	@Override
	public Vquant2to1Tdb toTdBox() {

		EtensorDescriptor ofmap = new EtensorDescriptor(
				(SbData) getPortData(outPort));
		// Mode 3 marks only the output mantissa as unsigned, while the input descriptor is built
		// unchanged.
		if (getMode() == 3) {
			ofmap.getMant().setUnsigned(true);
		}
		// The dim index is passed minus one, so the default 3 becomes 2.
		Vquant2to1Tdb tdbox = new Vquant2to1Tdb(getTag(), new EtensorDescriptor(
				(SbData) getPortData(inPort)),
				ofmap,
				this.getMemConstraintsIdx(), this.getMode(), this.getDimIdx().intValue() - 1, this.getDeltaExp(),
				this.getReluThHigh());
		return tdbox;

	}

	public void setMode(Integer data) {
		setParamData(mode, data);
	}

	public void setReluThHigh(Integer data) {
		setParamData(reluThHighName, data);
	}

	public void setDeltaShift(Integer data) {
		// Stored under the literal key "deltaExp", which getDeltaExp reads back, and the static
		// deltaExp field plays no part.
		setParamData("deltaExp", data);

	}

	public Integer getMode() {
		return getParamData(mode).getInt();
	}

	public Integer getDeltaExp() {
		return getParamData("deltaExp").getInt();
	}

	public int getReluThHigh() {
		return getParamData(reluThHighName).getInt();
	}

}
