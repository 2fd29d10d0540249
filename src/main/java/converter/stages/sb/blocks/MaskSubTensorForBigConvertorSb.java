/*
 * A size-constrained block for masking a sub-tensor whose output data equals its input data. Mask
 * value, sub-tensor size, dimension index and exponent flag are each kept both in a field and as
 * named parameter data, and each setter writes both together. The default constructor sets size 1,
 * dimension 1 and flag false and leaves the mask unset. The constructor taking explicit output
 * data also restricts slicing and uniting to every dimension except dimIdx. processIdx is held
 * only in a field.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;

/**
 * MaskSubTensor Static Box, For BigConvertor only
 */
public class MaskSubTensorForBigConvertorSb extends SizeConstrainShapeBox
{
	private Integer maskVal;
	private Integer subTensorSize;
	private Integer dimIdx;
	private boolean expCatFlag;

	public static final int SIMD = 32;

	@Override
	public void calcOutputShape()
	{
		this.setOutPortData(this.getOutPortName(),(SbData) this.getPortData(getInPortName()));
    }
    public MaskSubTensorForBigConvertorSb (String tag)
	{
		super(tag, 1, 1, false);

		// default input/output sbdata connections
		this.setInPort(this.getInPortName(), new SbData());
		this.setOutPort(this.getOutPortName(), new SbData());

		setSubTensorSize(1);
		setDimIdx(1);
		setExpCatFlag(false);
	}

	public MaskSubTensorForBigConvertorSb(String tag, SbData input)
	{
		// Chaining to the tag constructor applies the defaults first, so the real input replaces
		// the empty placeholder before the output is mirrored from it.
		this(tag);
		setInPort(this.getInPortName(), input);
		calcOutputShape();

	}

	// constructor with explicit output data; sets the slicing/uniting constraints on dimIdx
	public MaskSubTensorForBigConvertorSb(String tag, SbData inSbData, SbData outSbData, Integer mask, Integer subTensorSize, Integer dimIdx) {
		// This constructor keeps the given output data and does not call calcOutputShape. Because
		// setExpCatFlag is not called, the field stays false and no "expCatFlag" parameter is
		// written here.
		super(tag, inSbData, outSbData, false);
		setMask(mask);
		setSubTensorSize(subTensorSize);
		// The two constraint calls below exclude dimIdx from both the unitable and the sliceable
		// dimension lists.
		setDimIdx(dimIdx);

		// set constraints
		setListOfUnitableDimsAllBut1Dim(dimIdx);
		setListOfSliceableDimsAllBut1Dim(dimIdx);
	}
	public MaskSubTensorForBigConvertorSb(String tag, SbData input, Integer mask, Integer subTensorSize, Integer dimIdx)
	{
		this(tag, input);
		// The output was already mirrored from the input, and the mask and sizes do not change the
		// shape, so setting them afterwards needs no recomputation.
		setMask(mask);
		setSubTensorSize(subTensorSize);
		setDimIdx(dimIdx);
	}
	public MaskSubTensorForBigConvertorSb(String tag, SbData input, Integer mask, Integer subTensorSize, Integer dimIdx, boolean expCatFlag) {
		this(tag, input);
		setMask(mask);
		setSubTensorSize(subTensorSize);
		setDimIdx(dimIdx);
		setExpCatFlag(expCatFlag);
	}

	public MaskSubTensorForBigConvertorSb (MaskSubTensorForBigConvertorSb orig)
	{
		super(orig);
		setMask(orig.getMask());
		setSubTensorSize(orig.getSubTensorSize());
		setDimIdx(orig.getDimIdx());
		setExpCatFlag(orig.getExpCatFlag());
		// processIdx is not in the parameter data, so the copy carries it over explicitly.
		setProcessIdx(orig.getProcessIdx());

	}

	public Integer getMask() {
		return maskVal;
	}
	public void setMask(Integer maskVal) {
		setParamData("maskVal", new Param(maskVal));
		this.maskVal = maskVal;
	}

	public Integer getSubTensorSize() {
		return subTensorSize;
	}
	public void setSubTensorSize(Integer subTensorSize) {
		setParamData("subTensorSize",new Param(subTensorSize));
		this.subTensorSize = subTensorSize;
	}

	public Integer getDimIdx() {
		return dimIdx;
	}
	public void setDimIdx(Integer dimIdx) {
		setParamData("dimIdx",new Param(dimIdx));
		this.dimIdx = dimIdx;
	}
	public void setExpCatFlag(boolean expCatFlag){
		setParamData("expCatFlag",new Param(expCatFlag));
		this.expCatFlag = expCatFlag;
	}

	public boolean getExpCatFlag(){
	    return expCatFlag;
    }

    /**
     * Deep copy.
     */
    public MaskSubTensorForBigConvertorSb copy() {
        return new MaskSubTensorForBigConvertorSb(this);
    }

	/**
	 * Defaults to 0 and is changed only through setProcessIdx or the copy constructor.
	 */
	private int processIdx = 0;
	public void setProcessIdx(int processIdx) {
		this.processIdx = processIdx;
	}
	public int getProcessIdx() {
		return processIdx;
	}
}
