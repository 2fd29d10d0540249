/*
 * Mask-sub-tensor block on fixed "input" and "output" ports whose output data equals its input
 * data. As in the BigConvertor variant, mask, sub-tensor size, dimension index and exponent flag
 * are each stored both in a field and as named parameter data. It adds memConstraintsIdx, set
 * through an inherited setter and defaulting to 0. toTdBox passes the tag, the two port
 * descriptors, the mask, the size and the dimension index to MaskSubTensorTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.etdmodel.boxes.MaskSubTensorTdb;

/**
 * MaskSubTensor Static Box
 */
public class MaskSubTensorSb extends ShapeBox {
    public static String inPort = "input";
    public static String outPort = "output";
    private Integer maskVal;
    private Integer subTensorSize;
    private Integer dimIdx;
    private boolean expCatFlag;

    public static final int SIMD = 32;

    public MaskSubTensorSb(String tag) {
        super(tag);

        // default input/output sbdata connections
        this.setInPort(inPort, new SbData());
        this.setOutPort(outPort, new SbData());

        setSubTensorSize(1);
        setDimIdx(1);
        setExpCatFlag(false);
        // Every constructor path sets memConstraintsIdx. The conversion constructor and this one
        // force it to 0, and the last constructor and the copy constructor set it explicitly.
        setMemConstraintsIdx(0);
    }

    public MaskSubTensorSb(MaskSubTensorForBigConvertorSb maskSubTensorsb){
        super(maskSubTensorsb.getTag());

        // Conversion copies the source's input and output data directly without recomputing. The
        // mask is not carried over, so maskVal stays null and no "maskVal" parameter is written,
        // and processIdx is dropped.
        setInPort(inPort, maskSubTensorsb.getInPortData(0));
        setOutPort(outPort, maskSubTensorsb.getOutPortData());

        setSubTensorSize(maskSubTensorsb.getSubTensorSize());
        setDimIdx(maskSubTensorsb.getDimIdx());
        setExpCatFlag(maskSubTensorsb.getExpCatFlag());
        setMemConstraintsIdx(0);

    }

    public MaskSubTensorSb(String tag, SbData input) {
        this(tag);
        setInPort(inPort, input);
        calcOutputShape();
    }

    public MaskSubTensorSb(String tag, SbData input, Integer mask, Integer subTensorSize, Integer dimIdx) {
        this(tag, input);
        setMask(mask);
        setSubTensorSize(subTensorSize);
        setDimIdx(dimIdx);
    }

    public MaskSubTensorSb(String tag, SbData input, Integer mask, Integer subTensorSize, Integer dimIdx, boolean expCatFlag) {
        // Delegates with memConstraintsIdx 0.
        this(tag, input, mask, subTensorSize, dimIdx, expCatFlag, 0);
    }

    public MaskSubTensorSb(String tag, SbData input, Integer mask, Integer subTensorSize, Integer dimIdx, boolean expCatFlag, int memConstraintsIdx) {
        // The chained constructor first applies the defaults (size 1, dimension 1, flag false,
        // memory index 0) and computes the output, and the lines below then override those
        // defaults.
        this(tag, input);
        setMask(mask);
        setSubTensorSize(subTensorSize);
        setDimIdx(dimIdx);
        setExpCatFlag(expCatFlag);
        setMemConstraintsIdx(memConstraintsIdx);
    }

    public MaskSubTensorSb (MaskSubTensorSb orig) {
        super(orig);
        setMask(orig.getMask());
        setSubTensorSize(orig.getSubTensorSize());
        setDimIdx(orig.getDimIdx());
        setExpCatFlag(orig.getExpCatFlag());
        setMemConstraintsIdx(orig.getMemConstraintsIdx());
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
    public MaskSubTensorSb copy() {
        return new MaskSubTensorSb(this);
    }

    /**
     * In this block the output has the same dims as the input.
     */
    @Override
    public void calcOutputShape() {
        // The output port receives the same SbData reference that sits on the input port. For
        // example, an input of mantissa (32,4,1) yields an output of (32,4,1).
        setOutPortData(outPort, (SbData)getPortData(inPort));
    }

    @Override
    public MaskSubTensorTdb toTdBox() {
        // Both descriptors are built from the current port data, so a block whose output port was
        // never filled from its input yields a descriptor of the empty placeholder.
        MaskSubTensorTdb tdBox = new MaskSubTensorTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(inPort)),
                this.getMask(),
                this.getSubTensorSize(),
                this.getDimIdx(),
                new EtensorDescriptor((SbData) this.getPortData(outPort)));
        return tdBox;
    }
}
