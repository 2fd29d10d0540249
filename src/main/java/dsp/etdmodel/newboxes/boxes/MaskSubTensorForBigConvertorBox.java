/*
 * Describes a size-constrained mask box with one input and one output. It stores the same mask
 * params as MaskSubTensorBox. One constructor derives the output from the input. The other takes
 * both descriptors as given, and keeps the masked dim out of the lists of dims that may be united
 * or sliced. calcInDesc shares quantization info from the output back to input 0.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Size-constrained form of MaskSubTensorBox, cut and reshaped before it becomes mask copies.
 */
public class MaskSubTensorForBigConvertorBox extends SizeConstrainBox {

    /**
     * The output is derived here from the input, since no output descriptor is given.
     */
    public MaskSubTensorForBigConvertorBox(String tag, DTensorDesc in, int mask, int subTensorSize, int dimIdx) {
        super(tag, 1, 1, false);
        setInPort(getInPortName(), in);
        setParams(mask, subTensorSize, dimIdx);
        calcOutDesc();
    }

    /**
     * The ports hold the given descriptors.
     */
    public MaskSubTensorForBigConvertorBox(String tag, DTensorDesc in, DTensorDesc out, int mask, int subTensorSize, int dimIdx) {
        // No calcOutDesc is called, so the given output descriptor stays as passed.
        super(tag, in, out, false);
        setParams(mask, subTensorSize, dimIdx);
        // dimIdx is excluded from uniting and slicing, so the dim being masked keeps its full
        // extent.
        setListOfUnitableDimsAllBut1Dim(dimIdx);
        setListOfSliceableDimsAllBut1Dim(dimIdx);
    }

    /**
     * A deep copy; the callers pass shareDescs false.
     */
    public MaskSubTensorForBigConvertorBox(MaskSubTensorForBigConvertorBox other, boolean shareDescs) {
        super(other);
    }

    @Override
    public MaskSubTensorForBigConvertorBox copy() {
        return new MaskSubTensorForBigConvertorBox(this, false);
    }

    /**
     * The keys and the false expCatFlag match MaskSubTensorBox, so both forms read their params
     * the same way.
     */
    private void setParams(int mask, int subTensorSize, int dimIdx) {
        setParamData("maskVal", new Param(mask));
        setParamData("subTensorSize", new Param(subTensorSize));
        setParamData("dimIdx", new Param(dimIdx));
        setParamData("expCatFlag", new Param(false));
    }

    public int getMask() {
        return getParamData("maskVal").getInt();
    }

    public int getSubTensorSize() {
        return getParamData("subTensorSize").getInt();
    }

    public int getDimIdx() {
        return getParamData("dimIdx").getInt();
    }

    /**
     * Only the param changes; the unitable and sliceable lists set in the constructor stay as they
     * were.
     */
    public void setDimIdx(int dimIdx) {
        setParamData("dimIdx", new Param(dimIdx));
    }

    public boolean getExpCatFlag() {
        return getParamData("expCatFlag").getBoolean();
    }

    @Override
    public void calcOutDesc() {
        calcSameOutDesc(true);
    }

    @Override
    public void calcInDesc() {
        shareQinfoBack(getInPortData(0), getOutPortData());
    }
}
