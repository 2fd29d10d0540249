/*
 * Concatenates nofInputs inputs along dimIndex. The base constructor creates empty ports
 * input0..input{n-1}, and the list-taking constructor fills them and computes the output. The
 * output mantissa is input0's dims with dimIndex replaced by the summed lengths; the exponent is
 * summed only when expCatFlag is set. toTdBox rebuilds the ports on an AppendTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.AppendTdb;

import java.util.ArrayList;
import java.util.List;

/**
 * Concat of nofInputs inputs <br>
 * dimIndex: dim index to concat
 */

public class ConcatSb extends ShapeBox {
	/**
	 * These fields mirror the params of the same name; the setters below update both.
	 */
	protected int dimIndex;
	protected int nofInputs;
	protected boolean expCatFlag;

	protected List<String> inPortNames;
	public static String outPort = "output";

	public ConcatSb(String tag, int dimIndex, int nofInputs, boolean expCatFlag)
	{
		super(tag);
		setDimIndex(dimIndex);
		setNofInputs(nofInputs);
		setExpCatFlag(expCatFlag);

		inPortNames = new ArrayList<>();
		for (int idx = 0; idx < nofInputs; idx++) {
			String portName = "input" + idx;
			inPortNames.add(portName);
			setInPort(portName, new SbData());
		}
		setOutPort(outPort, new SbData());
	}

	public ConcatSb(String tag, int dimIndex, int nofInputs, List<SbData> inShape,
					boolean expCatFlag) {
		this(tag, dimIndex, nofInputs, expCatFlag);
		// inShape must hold at least nofInputs entries, matched to the ports by position.
		for (int idx = 0; idx < nofInputs; idx++) {
			setInPort(inPortNames.get(idx), inShape.get(idx));
		}
		calcOutputShape();
	}

	public ConcatSb(ConcatSb other) {
		super(other);
		dimIndex = other.getDimIndex();
		nofInputs = other.getNofInputs();
		// The copy holds the same inPortNames list object as other, not a new list.
		inPortNames = other.getInPortNames();
		expCatFlag = other.isExpCatFlag();
	}

	@Override
	public ConcatSb copy() {
		return new ConcatSb(this);
	}

	@Override
	public void calcOutputShape() {
		// add concat dim sizes
		int concatMantDimLength = 0;
		int concatExpDimLength = 0;

		for(int idx = 0; idx < nofInputs; idx++) {
			// Example: two inputs with 3 and 5 at dimIndex give 8.
			concatMantDimLength += ((SbData) getPortData(inPortNames.get(idx))).getMant().getDimSizes(dimIndex);
			if (expCatFlag)
				concatExpDimLength += ((SbData) getPortData(inPortNames.get(idx))).getExp().getDimSizes(dimIndex);
 		}

		// All dims except dimIndex, and the rank, come from input0 alone. With nofInputs of 0,
		// get(0) throws.
		List<Integer> outMantDimSizes = new ArrayList<>(new Shape(((SbData) getPortData(inPortNames.get(0))).getMant()).getDimSizes()); // copy old rank !!!
		outMantDimSizes.set(dimIndex, concatMantDimLength);

		List<Integer> outExpDimSizes = new ArrayList<>(new Shape(((SbData) getPortData(inPortNames.get(0))).getExp()).getDimSizes()); // copy old rank !!!
		if (expCatFlag) {
			outExpDimSizes.set(dimIndex, concatExpDimLength);
		}

		SbData output = new SbData(new Shape(outMantDimSizes), new Shape(outExpDimSizes));
		setOutPort(outPort, output);
	}

	@Override
	public AppendTdb toTdBox() {
		AppendTdb appendTdb = new AppendTdb(
				getTag(),
				getDimIndex() - 1,
				isExpCatFlag()
		);

		for (int i = 0; i < nofInputs; i++) {
			appendTdb.setInPort(
					"input" + i,
					new EtensorDescriptor((SbData) getPortData(getInPortName(i)))
			);
		}
		// The counter is set explicitly after the inputs are added under the same input0..inputN
		// names.
		appendTdb.setInputPortCounter(nofInputs);

		// The output descriptor starts as a copy of input0's descriptor before
		// calcOutputDescriptor runs.
		appendTdb.setOutPort(
				"output",
				new EtensorDescriptor((EtensorDescriptor) appendTdb.getPortData("input0"))
		);

		appendTdb.calcOutputDescriptor();

		return appendTdb;
	}

	public void setExpCatFlag(boolean expCatFlag) {
		setParamData("expCatFlag", new Param(expCatFlag));
		this.expCatFlag = expCatFlag;
	}

    // Getters and Setters

	public int getDimIndex() {
		return dimIndex;
	}

	public void setDimIndex(int dimIndex) {
		setParamData("dimIndex", new Param(dimIndex));
		this.dimIndex = dimIndex;
	}

	public int getNofInputs() {
		return nofInputs;
	}

	public void setNofInputs(int nofInputs) {
		setParamData("nofInputs", new Param(nofInputs));
		this.nofInputs = nofInputs;
	}

	public boolean isExpCatFlag() {
		return expCatFlag;
	}

	public List<String> getInPortNames() {
		return inPortNames;
	}

	public String getInPortName(int index) {
		return getInPortNames().get(index);
	}
}
