/*
 * Computes the output shape of a one-input, one-output box that pads and slices the mantissa and
 * exponent shapes of an SbData. Every setting is stored as a named parameter through setParamData,
 * and the getters read it back the same way. Each constructor stores its settings and then calls
 * calcOutputShape, which reads the input port and writes the output port. calcOutputShape either
 * copies the input unchanged, slices and then pads, or pads and then slices, depending on the two
 * boolean fields. Later calls to setters take effect only when calcOutputShape runs again.
 */
package converter.stages.sb.blocks;

import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CopySizeConstriansSb extends SizeConstrainShapeBox {

	/**
	 * Parameter keys for the per-dimension flags that say whether padding also grows the exponent,
	 * and for the mantissa shift value.
	 */
	public static String padExpFlag = "padExpFlag";
	public static String mantShift = "mantShift";

	/**
	 * When true, calcOutputShape slices the input before padding it; otherwise it pads first and
	 * replaces the slice settings with the full padded extent.
	 */
	private boolean sliceFirst;

	/**
	 * When true, calcOutputShape outputs a copy of the input and skips both padding and slicing.
	 */
	private boolean isCopyNoPadNoSlice;

	/**
	 * Sets up both ports with fresh SbData objects and stores no pad or slice lists, so
	 * calcOutputShape is not run here.
	 */
	public CopySizeConstriansSb(String tag, boolean paddingFlag) {
		super(tag, 1, 1, false); // 1 input, 1 output
		setPadValue(0);

		setInPort(getInPortName(0), new SbData());
		setOutPort(getOutPortName(), new SbData());
		setIsOneDim(false);
		this.sliceFirst = false;

		this.isCopyNoPadNoSlice = false;

	}

	/**
	 * Stores identity settings: zero padding, offset 0, step 1 and a length equal to the input
	 * mantissa sizes. The first output therefore has the input's shape. The flag is assigned only
	 * after calcOutputShape, so that first computation always goes through the pad and slice path.
	 */
	public CopySizeConstriansSb(String tag, SbData in, boolean paddingFlag, boolean isCopyNoPadNoSlice) {
		super(tag, 1, 1, Arrays.asList(in), SizeConstrainShapeBox.MultiInputsType.GENERIC, paddingFlag); // 1 input, 1 output
		setPadValue(0);

		this.sliceFirst = false;

		setInPort(getInPortName(0), in);

		int nofDim = in.getNofDim();

		// set default pad and offset
		setBeforePad(Collections.nCopies(nofDim, 0));
		setAfterPad(Collections.nCopies(nofDim, 0));
		setPadExpFlag(Collections.nCopies(nofDim, false));
		setOffset(Collections.nCopies(nofDim, 0));
		setInc(Collections.nCopies(nofDim, 1));
		setLength(new ArrayList<Integer>(in.getMant().getDimSizes()));
		setMantShift(0);
		setUnsigned2Signed(false);
		setIsOneDim(false);
		calcOutputShape();

		this.isCopyNoPadNoSlice = isCopyNoPadNoSlice;

	}

	public CopySizeConstriansSb(String tag, SbData in, boolean paddingFlag) {
		this(tag, in, paddingFlag, false);
	}

	/**
	 * Clears both flags so the next calcOutputShape pads first and then slices.
	 */
	public void fixToNoSlice() {
		this.isCopyNoPadNoSlice = false;
		this.sliceFirst = false;
	}

	/**
	 * Clears the same two flags as fixToNoSlice.
	 */
	public void fixToPaddedNoSlice() {
		this.isCopyNoPadNoSlice = false;
		this.sliceFirst = false;
	}

	public CopySizeConstriansSb(String tag, SbData in, List<Integer> offset, List<Integer> inc,
			List<Integer> length, boolean unsigned2signed, boolean paddingFlag) {
		// The chained constructor has already computed an output with identity settings; the given
		// slice settings replace them and the shape is recomputed.
		this(tag, in, paddingFlag);
		this.sliceFirst = false;
		setOffset(offset);
		setInc(inc);
		setLength(length);
		setUnsigned2Signed(unsigned2signed);
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, SbData in, List<Integer> offset, List<Integer> inc,
			List<Integer> length, int mantShift, boolean unsigned2signed, boolean paddingFlag) {
		this(tag, in, paddingFlag);
		this.sliceFirst = false;

		setOffset(offset);
		setInc(inc);
		setLength(length);
		setMantShift(mantShift);
		setUnsigned2Signed(unsigned2signed);
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, SbData in, int mantShift, boolean unsigned2Signed,
			boolean paddingFlag) {
		this(tag, in, paddingFlag);
		this.sliceFirst = false;

		// Resets the padding, slice settings and pad-exponent flags to identity values before
		// storing the mantissa shift, so only the shift and the sign change differ from a plain
		// copy.
		int nofDim = in.getNofDim();

		setBeforePad(Collections.nCopies(nofDim, 0));
		setAfterPad(Collections.nCopies(nofDim, 0));
		setPadExpFlag(Collections.nCopies(nofDim, false));
		setOffset(Collections.nCopies(nofDim, 0));
		setInc(Collections.nCopies(nofDim, 1));
		setLength(new ArrayList<Integer>(in.getMant().getDimSizes()));
		setMantShift(mantShift);
		setUnsigned2Signed(unsigned2Signed);
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad,
			List<Boolean> padExpFlag, SbData in, boolean paddingFlag) {

		this(tag, in, paddingFlag);
		setPadValue(0);

		this.sliceFirst = false;

		setBeforePad(beforePad);
		setAfterPad(afterPad);
		setPadExpFlag(padExpFlag);

		// update length
		setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), in.getMant().getDimSizes()));
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, int padValue,
			List<Boolean> padExpFlag, SbData in, boolean paddingFlag) {
		this(tag, in, paddingFlag);
		this.sliceFirst = false;

		setBeforePad(beforePad);
		setAfterPad(afterPad);
		setPadExpFlag(padExpFlag);
		// Overrides the zero pad value that the chained constructor stored.
		setPadValue(padValue);

		// update length
		setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), in.getMant().getDimSizes()));
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad,
			List<Boolean> padExpFlag, List<Integer> offset, List<Integer> inc, List<Integer> length,
			SbData in, boolean paddingFlag) {
		this(tag, beforePad, afterPad, padExpFlag, in, paddingFlag);
		this.sliceFirst = false;

		setOffset(offset);
		setInc(inc);
		setLength(length);
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Integer> offset, List<Integer> inc, List<Integer> length,
			SbData in, boolean paddingFlag) {

		// Uses a pad-exponent flag of false for every dimension, with the count taken from
		// afterPad.size().
		this(tag, beforePad, afterPad, Collections.nCopies(afterPad.size(), false), in, paddingFlag);
		this.sliceFirst = false;

		setOffset(offset);
		setInc(inc);
		setLength(length);

		calcOutputShape();
	}
	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Integer> offset, List<Integer> inc, List<Integer> length,
			SbData in, boolean paddingFlag, boolean sliceFirst) {

		this(tag, beforePad, afterPad, Collections.nCopies(afterPad.size(), false), in, paddingFlag);
		// Set before calcOutputShape runs, so this computation already uses the requested order.
		this.sliceFirst = sliceFirst;

		setOffset(offset);
		setInc(inc);
		setLength(length);

		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Integer> offset, List<Integer> inc,
			List<Integer> length, SbData in, SbData out, boolean paddingFlag, boolean sliceFirst) {

		// Takes both ports from the superclass constructor instead of creating them here. The
		// pad-exponent flags are set before calcOutputShape because calcPad reads them.
		super(tag,in,out,paddingFlag);
		this.sliceFirst = sliceFirst;
		setPadExpFlag(Collections.nCopies(afterPad.size(), false));
		setPadValue(0);
		setBeforePad(beforePad);
		setAfterPad(afterPad);

		setOffset(offset);
		setInc(inc);
		setLength(length);

		calcOutputShape();
		this.isCopyNoPadNoSlice = false;
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, List<Integer> offset, List<Integer> inc,
			List<Integer> length, int mantShift, SbData in, boolean paddingFlag) {

		this(tag, beforePad, afterPad, padExpFlag, in, paddingFlag);
		this.sliceFirst = false;

		setOffset(offset);
		setInc(inc);
		setLength(length);
		setMantShift(mantShift);
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, List<Integer> offset, List<Integer> inc,
			List<Integer> length, int mantShift, boolean unsigned2signed, SbData in, boolean paddingFlag) {

		this(tag, beforePad, afterPad, padExpFlag, in, paddingFlag);
		this.sliceFirst = false;

		setOffset(offset);
		setInc(inc);
		setLength(length);
		setMantShift(mantShift);
		setUnsigned2Signed(unsigned2signed);
		calcOutputShape();
	}

	public CopySizeConstriansSb(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, int dimIdx,
			int offset, int inc, int length, SbData in, boolean paddingFlag) {

		this(tag, beforePad, afterPad, padExpFlag, in, paddingFlag);
		this.sliceFirst = false;

		// Builds full per-dimension lists that change only dimIdx. For example, sizes [8,20,6],
		// dimIdx 1, offset 4, inc 2 and length 5 give offset [0,4,0], inc [1,2,1] and length
		// [8,5,6].
		Shape inShape = in.getMant();
		int nofDim = inShape.getNumOfDim();
		List<Integer> offsetDimSizes = new ArrayList<>(Collections.nCopies(nofDim, 0));
		offsetDimSizes.set(dimIdx, offset);
		List<Integer> incDimSizes = new ArrayList<>(Collections.nCopies(nofDim, 1));
		incDimSizes.set(dimIdx, inc);
		List<Integer> lengthDimSizes = new ArrayList<>(inShape.getDimSizes());
		lengthDimSizes.set(dimIdx, length);

		setOffset(offsetDimSizes);
		setInc(incDimSizes);
		setLength(lengthDimSizes);
		calcOutputShape();
	}


	/**
	 * Each list setter stores a new ArrayList, so later changes to the caller's list do not reach
	 * the stored parameter.
	 */
	private void setBeforePad(List<Integer> list) {
		setParamData("prePadAfter", new Param(new ArrayList<Integer>(list)));
	}

	private void setAfterPad(List<Integer> list) {
		setParamData("postPadAfter", new Param(new ArrayList<Integer>(list)));
	}

	private void setPadValue(int padValue) {
		setParamData(PadParams.padValue, new Param(padValue));
	}

	private void setPadExpFlag(List<Boolean> list) {
		setParamData(padExpFlag, Param.setBoolList(list));
	}

	private void setOffset(List<Integer> list) {
		setParamData("sliceOffset", new Param(new ArrayList<Integer>(list)));
	}

	private void setInc(List<Integer> list) {
		setParamData("sliceInc", new Param(new ArrayList<Integer>(list)));
	}

	private void setLength(List<Integer> list) {
		setParamData("sliceLength", new Param(new ArrayList<Integer>(list)));
	}

	private void setMantShift(int value) {
		setParamData(mantShift, value);
	}

	private void setUnsigned2Signed(boolean value) {
		setParamData(GeneralParams.unsigned2Signed, value);
	}

	public void setIsOneDim(boolean isOneDim) {
		setParamData("oneDFlag", isOneDim);
	}


	public List<Integer> getOffset() {
		return getParamData("sliceOffset").getIntList();
	}

	public List<Integer> getInc() {
		return getParamData("sliceInc").getIntList();
	}

	public List<Integer> getLength() {
		return getParamData("sliceLength").getIntList();
	}

	public List<Integer> getBeforePad() {
		return getParamData("prePadAfter").getIntList();
	}

	public List<Integer> getAfterPad() {
		return getParamData("postPadAfter").getIntList();
	}

	public int getPadValue() {
		return getParamData(PadParams.padValue).getInt();
	}

	public List<Boolean> getPadExpFlag() {
		return getParamData(padExpFlag).getBooleanList();
	}

	public int getMantShift() {
		return getParamData(mantShift).getInt();
	}

	public boolean getUnsigned2Signed() {
		return getParamData(GeneralParams.unsigned2Signed).getBoolean();
	}

	public boolean isOneDim() {
		return getParamData("oneDFlag").getBoolean();
	}


	/**
	 * Copies the two order and copy flags, which are plain fields and not stored as parameters.
	 */
	public CopySizeConstriansSb(CopySizeConstriansSb other){
		super(other);
		this.sliceFirst = other.sliceFirst;
		this.isCopyNoPadNoSlice = other.isCopyNoPadNoSlice;
	}


	/**
	 * If the input and output pre-slice shapes have the same rank, the superclass handles the
	 * merge. Otherwise each pair of dimensions to unite updates the unitable and sliceable
	 * dimension lists and inputShapeBeforeSlices.
	 */
	@Override
	public void updateListsAfterUnite(NewShapeParams newShapeParams){

		if (this.inputShapeBeforeSlices.size() == this.outputShapeBeforeSlices.size())
			super.updateListsAfterUnite(newShapeParams);
		else {
			for (Tuple2<Integer, Integer> dimsToUnite :
					newShapeParams.dimsToUniteList) {
				this.ListOfUnitableDims = SizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(this.ListOfUnitableDims, dimsToUnite);
				this.ListOfSliceableDims = SizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(this.ListOfSliceableDims, dimsToUnite);
				// Always passes the larger index of the pair to uniteDimWithPrev. For example,
				// pairs (3,2) and (2,3) both use index 3.
				if (dimsToUnite.first > dimsToUnite.second){
					this.inputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(this.inputShapeBeforeSlices), dimsToUnite.first).getDimSizes();
				}
				else{
					this.inputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(this.inputShapeBeforeSlices), dimsToUnite.second).getDimSizes();
				}
			}
		}

	}


	/**
	 * Builds the padded shapes without touching any data. In each dimension the mantissa size
	 * becomes input + before + after, for example 10 + 2 + 3 = 15. The exponent keeps its own size
	 * unless that dimension's pad-exponent flag is true, in which case it takes the padded
	 * mantissa size.
	 */
	SbData calcPad(SbData in) {
		int nofDim = in.getMant().getNumOfDim();

		List<Integer> mantSizeAfterPad = new ArrayList<>();
		List<Integer> expSizeAfterPad = new ArrayList<>();
		for (int dimIdx = 0; dimIdx < nofDim; dimIdx++) {
			// pad
			int mantDimSize = (in.getDimSizes(dimIdx) + getBeforePad().get(dimIdx) + getAfterPad().get(dimIdx));
			mantSizeAfterPad.add(mantDimSize);

			// exp
			int expDimSize = in.getExp().getDimSizes(dimIdx);
			if (getPadExpFlag().get(dimIdx)) {
				expDimSize = mantDimSize;
			}
			expSizeAfterPad.add(expDimSize);
		}

		SbData paddedIn = new SbData(new Shape(mantSizeAfterPad), new Shape(expSizeAfterPad), in.getType());
		return paddedIn;
	}

	/**
	 * Applies the stored offset, step and length by building a SliceSb over the padded shape and
	 * returning that box's output port data.
	 */
	SbData calcSlice(SbData paddedIn) {
		Shape offsetShape = new Shape(getParamData("sliceOffset").getIntList());
		Shape incShape = new Shape(getParamData("sliceInc").getIntList());
		List<Integer> len = getParamData("sliceLength").getIntList();
		Shape lengthShape = new Shape(len);

		if ( isOneDim() ) {
			// length of dim 1 is given in elements; convert it to SIMD-sized units
			int lenWithoutSimd = getParamData("sliceLength").getIntList().get(1);
			int simdSize = paddedIn.getMant().getDimSizes(0);
			lenWithoutSimd =  (int)Math.ceil((double)lenWithoutSimd/simdSize);
			len.set(1,lenWithoutSimd);
			lengthShape = new Shape(len);
		}

		SliceSb slice = new SliceSb("slice",offsetShape,incShape,lengthShape,paddedIn);
		return (SbData)slice.getPortData(SliceSb.outPort);
	}

	@Override
	public CopySizeConstriansSb copy() {
		CopySizeConstriansSb cp = new CopySizeConstriansSb(this);

		return cp;
	}



	@Override
	public void calcOutputShape() {
		// The output is derived only from the current input port data and the stored parameters.
		SbData in = (SbData) super.getPortData(getInPortName(0));

		if (isCopyNoPadNoSlice) {
			// Also stores the input mantissa sizes as the length, so getLength matches the copied
			// output.
			setOutPort(getOutPortName(0), new SbData(in));
			setLength(in.getMant().getDimSizes());
			return;
		}

		if (sliceFirst) {
			// Slices the raw input first and then pads the slice, so the slice settings are
			// measured against unpadded sizes.
			setOutPort(getOutPortName(0), calcPad(calcSlice(in)));
		} else {
			// This branch overwrites any offset, step and length given to a constructor with
			// offset 0, step 1 and a length equal to the padded size, so the slice after padding
			// keeps everything.
			setOffset(Collections.nCopies(in.getNofDim(),0));
			setInc(Collections.nCopies(in.getNofDim(),1));
			setLength(Calc.vecAdd(Calc.vecAdd(getBeforePad(), getAfterPad()), in.getMant().getDimSizes()));
			setOutPort(getOutPortName(0), calcSlice(calcPad(in)));
		}

	}


}
