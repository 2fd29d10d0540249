package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.UniteDimTdb;

import java.util.ArrayList;
import java.util.List;

/**
 * This class unites a dimension with the dimension that follows it
 *
 */
public class UniteDimSb extends ShapeBox {

	public static String inPort = "input";
	public static String outPort = "output";
	public static String dimIdx = "dimIdx";

	public UniteDimSb(String tag, int type) {
		super(tag);
		setDimIdx(type);
		super.setInPort(inPort, new SbData());
		super.setOutPort(outPort, new SbData());

	}

	public UniteDimSb(String tag, int uniteDim, SbData in) {
		super(tag);
		setDimIdx(uniteDim);
		super.setInPort(inPort, in);
		calcOutputShape();
	}

	/**
	 * dimIdx is kept in the param data, so there is no field to copy here.
	 */
	public UniteDimSb(UniteDimSb other) {
		super(other);
	}

	public int getDimIdx() {
		return getParamData(dimIdx).getInt();
	}

	private void setDimIdx(int dimIdx) {
		this.setParamData(UniteDimSb.dimIdx, new Param(dimIdx));
	}

	@Override
	public UniteDimSb copy() {
		return new UniteDimSb(this);
	}

	/*
	 * Dim dimIdx and dim dimIdx+1 are merged into one dim whose size is their
	 * product, e.g. [480,640] ----> [480*640]. The exponent dims must both be 1
	 * or have the same product as the mantissa dims.
	 */
	@Override
	public void calcOutputShape() {

		SbData inSbData = (SbData) super.getPortData(UniteDimSb.inPort);
		Shape mantInShape = inSbData.getMant();
		List<Integer> inMantDims = mantInShape.getDimSizes();
		List<Integer> outMantDims = new ArrayList<Integer>(inMantDims);
		int dimIdx = getDimIdx();
		int newDimSize;
		// dimIdx must be below the last index, since dimIdx+1 is read too.
		newDimSize = inMantDims.get(dimIdx) * inMantDims.get(dimIdx + 1);
		outMantDims.set(dimIdx, newDimSize);
		// The merged size is written at dimIdx before dimIdx+1 is removed; remove gets an int
		// here, so it removes by index, not by value.
		outMantDims.remove(dimIdx + 1);
		Shape mantOutShape = new Shape(outMantDims);
		Shape expInShape = inSbData.getExp();
		List<Integer> inExpDims = expInShape.getDimSizes();
		boolean expDimLegal;
		expDimLegal = (inExpDims.get(dimIdx) == 1 && inExpDims.get(dimIdx + 1) == 1) // it is ok
																						// for both
																						// dims to be
																						// 1
				|| (inExpDims.get(dimIdx) * inExpDims.get(dimIdx + 1) == inMantDims.get(dimIdx)
						* inMantDims.get(dimIdx + 1)); // output dim should be
														// equal to mant data
		TestOptions.getInstance().assertion(expDimLegal,
				"exponent in dim " + dimIdx + " is not 1 or equal to mantSize- can't unite Dim",
				"UniteDimSb.calcOutputShape");

		List<Integer> outExpDims = new ArrayList<Integer>(inExpDims);
		// The exponent merges the same way, e.g. [1,1] becomes [1] and [480,640] becomes [307200].
		newDimSize = (inExpDims.get(dimIdx) * inExpDims.get(dimIdx + 1));

		outExpDims.set(dimIdx, newDimSize);
		outExpDims.remove(dimIdx + 1);

		Shape expOutShape = new Shape(outExpDims);
		SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
		super.setOutPort(UniteDimSb.outPort, outSbData);
	}

	@Override
	public dsp.etdmodel.boxes.UniteDimTdb toTdBox() {
		// Dim indices here count one higher than in the TD box, e.g. dimIdx 2 is passed as 1.
		UniteDimTdb tdBox = new UniteDimTdb(getTag(), this.getDimIdx() - 1,
				new EtensorDescriptor(
						(SbData) this.getPortData(
								UniteDimSb.inPort)));
		return tdBox;
	}
}
