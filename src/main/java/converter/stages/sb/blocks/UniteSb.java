package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.UniteTdb;

import java.util.List;

/**
 * This class unites its inputs along a dimension
 *
 */
public class UniteSb extends ConcatSb {
	public UniteSb(String tag, int dimIndex, int nofInputs, boolean expCatFlag) {
		super(tag, dimIndex, nofInputs, expCatFlag);
	}

	/**
	 * Constructor that also takes the input data
	 * 
	 * @param tag
	 * @param dimIndex
	 * @param nofInputs
	 * @param inShape
	 * @param expCatFlag
	 */
	public UniteSb(String tag, int dimIndex, int nofInputs, List<SbData> inShape, boolean expCatFlag) {
		super(tag, dimIndex, nofInputs, inShape, expCatFlag);
	}

	public UniteSb(UniteSb other) {
		super(other);
	}

	@Override
	public UniteSb copy() {
		return new UniteSb(this);
	}

	@Override
	public UniteTdb toTdBox() {
		// The dim index is passed one lower to match the TD-box indexing.
		UniteTdb uniteTdb = new UniteTdb(getTag(), this.getDimIndex() - 1,
				this.isExpCatFlag());
		// One descriptor per input port, in port order, so the TD box sees the inputs in the same
		// order.
		for (int i = 0; i < getNofInputs(); i++) {
			uniteTdb.add(new EtensorDescriptor(
					(SbData) this.getPortData(
							this.getInPortName(i))));
		}
		return uniteTdb;
	}
}
