/*
 * Holds the pad, slice and scaling params of a zero-padding copy and derives its descriptors from
 * them. calcOutDesc pads the input shape, adds the new pads to the input's logic pads, slices the
 * padded tensor through SliceBox.slicedLogicInfo and scales the quantization info. calcInDesc runs
 * the scaling in reverse and puts an output whose memory info is unset in bank L2. Each
 * constructor taking an input calls init, directly or through initPadded, which seeds identity
 * params, then overrides some of them and ends with calcOutDesc. The bare constructor sets only
 * the pad value, and calcOutDesc does nothing until an input is set.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.CopyZpTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copy that zero-pads a tensor per dim and then slices the padded result, shifting the mantissas
 * by mantShift (and optionally turning unsigned data to signed) on the way.
 */
public class CopyZpBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String mantShift = "mantShift";
    public static String padExpFlag = "padExpFlag";
    public static String writeOut2In = "writeOut2In";

    public CopyZpBox(String tag) {
        super(tag, inPort, outPort);
        // The default pad value is 0; only the constructor that takes a pad value replaces it.
        setPadValue(0);
    }

    /**
     * No padding, and a slice of the whole input: the output has the input's shape.
     */
    public CopyZpBox(String tag, DTensorDesc in) {
        this(tag, in, 0, false);
    }

    public CopyZpBox(String tag, DTensorDesc in, int mantShift, boolean unsigned2Signed) {
        this(tag);
        init(in, mantShift, unsigned2Signed);
        calcOutDesc();
    }

    public CopyZpBox(String tag, DTensorDesc in, List<Integer> offset, List<Integer> inc, List<Integer> length) {
        this(tag);
        init(in, 0, false);
        // With the zero pads from init, this slice works on the unpadded input.
        setSlice(offset, inc, length);
        calcOutDesc();
    }

    /**
     * The length is the padded size of each dim, so the whole padded tensor is kept.
     */
    public CopyZpBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, DTensorDesc in) {
        this(tag);
        // initPadded leaves the offsets at 0 and the strides at 1, so the slice keeps every padded
        // element.
        initPadded(beforePad, afterPad, padExpFlag, in);
        calcOutDesc();
    }

    public CopyZpBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag,
                     List<Integer> offset, List<Integer> inc, List<Integer> length, int mantShift, DTensorDesc in) {
        this(tag);
        // The slice and the mant shift are set after initPadded, since init resets both to
        // identity values.
        initPadded(beforePad, afterPad, padExpFlag, in);
        setSlice(offset, inc, length);
        setParamData(CopyZpBox.mantShift, mantShift);
        calcOutDesc();
    }

    public CopyZpBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, int padValue,
                     List<Integer> offset, List<Integer> inc, List<Integer> length, DTensorDesc in) {
        this(tag);
        initPadded(beforePad, afterPad, padExpFlag, in);
        setPadValue(padValue);
        setSlice(offset, inc, length);
        calcOutDesc();
    }

    private void init(DTensorDesc in, int mantShift, boolean unsigned2Signed) {
        setInPort(inPort, in);
        int nofDim = in.getShape().size();
        setBeforePad(Collections.nCopies(nofDim, 0));
        setAfterPad(Collections.nCopies(nofDim, 0));
        setPadExpFlag(Collections.nCopies(nofDim, false));
        // Identity slice: offsets 0, stride 1, lengths equal to the input shape.
        setSlice(Collections.nCopies(nofDim, 0), Collections.nCopies(nofDim, 1), in.getShape());
        setParamData(CopyZpBox.mantShift, mantShift);
        setParamData(GeneralParams.unsigned2Signed, unsigned2Signed);
        setWriteOut2In(false);
    }

    private void initPadded(List<Integer> beforePad, List<Integer> afterPad, List<Boolean> padExpFlag, DTensorDesc in) {
        init(in, 0, false);
        setBeforePad(beforePad);
        setAfterPad(afterPad);
        setPadExpFlag(padExpFlag);
        List<Integer> length = new ArrayList<>();
        // The length of each dim is its padded size: shape [10, 6] with before [1, 0] and after
        // [2, 0] gives [13, 6].
        for (int dim = 0; dim < in.getShape().size(); dim++) {
            length.add(beforePad.get(dim) + afterPad.get(dim) + in.getShape().get(dim));
        }
        setParamData("sliceLength", new Param(length));
    }

    public CopyZpBox(CopyZpBox source) {
        super(source);
    }

    @Override
    public CopyZpBox copy() {
        return new CopyZpBox(this);
    }

    public void setBeforePad(List<Integer> list) {
        setParamData("prePadAfter", new Param(new ArrayList<>(list)));
    }

    public void setAfterPad(List<Integer> list) {
        setParamData("postPadAfter", new Param(new ArrayList<>(list)));
    }

    private void setPadValue(int padValue) {
        setParamData(PadParams.padValue, new Param(Integer.valueOf(padValue)));
    }

    private void setPadExpFlag(List<Boolean> list) {
        setParamData(padExpFlag, Param.setBoolList(list));
    }

    private void setSlice(List<Integer> offset, List<Integer> inc, List<Integer> length) {
        setParamData("sliceOffset", new Param(new ArrayList<>(offset)));
        setParamData("sliceInc", new Param(new ArrayList<>(inc)));
        setParamData("sliceLength", new Param(new ArrayList<>(length)));
    }

    public void setWriteOut2In(boolean writeOut2In) {
        setParamData(CopyZpBox.writeOut2In, new Param(writeOut2In));
    }

    private List<Integer> getOffset() {
        return getParamData("sliceOffset").getIntList();
    }

    private List<Integer> getInc() {
        return getParamData("sliceInc").getIntList();
    }

    private List<Integer> getLength() {
        return getParamData("sliceLength").getIntList();
    }

    private List<Integer> getBeforePad() {
        return getParamData("prePadAfter").getIntList();
    }

    private List<Integer> getAfterPad() {
        return getParamData("postPadAfter").getIntList();
    }

    private int getPadValue() {
        return getParamData(PadParams.padValue).getInt();
    }

    private List<Boolean> getPadExpFlag() {
        return getParamData(padExpFlag).getBooleanList();
    }

    private int getMantShift() {
        return getParamData(mantShift).getInt();
    }

    private boolean getUnsigned2Signed() {
        return getParamData(GeneralParams.unsigned2Signed).getBoolean();
    }

    private boolean getWriteOut2In() {
        return getParamData(writeOut2In).getBoolean();
    }

    /**
     * Pads the input (the pads join its logic pads), slices the padded tensor, and rescales the
     * ranges by the mantissa shift.
     */
    @Override
    public void calcOutDesc() {
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        List<Integer> before = getBeforePad();
        List<Integer> after = getAfterPad();
        List<Integer> paddedShape = new ArrayList<>();
        for (int dim = 0; dim < in.getShape().size(); dim++) {
            paddedShape.add(in.getShape().get(dim) + before.get(dim) + after.get(dim));
        }
        DLogicInfo inLogic = in.getLogicInfo();
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : inLogic.getSimdAxis()) {
            // A post pad on a SIMD axis marks its last vector as full; otherwise the input's count
            // is kept.
            int lastVecNofElements = after.get(simdAxis.axis) > 0 ? simdAxis.simdSize : simdAxis.lastVecNofElements;
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdAxis.simdSize, paddedShape.get(simdAxis.axis)));
        }
        List<Integer> prePad = new ArrayList<>(before);
        List<Integer> postPad = new ArrayList<>(after);
        // Each loop stops at the shorter list, so dims that the input's logic pads do not cover
        // keep only the new pads.
        for (int dim = 0; dim < inLogic.getPrePad().size() && dim < prePad.size(); dim++) {
            prePad.set(dim, prePad.get(dim) + inLogic.getPrePad().get(dim));
        }
        for (int dim = 0; dim < inLogic.getPostPad().size() && dim < postPad.size(); dim++) {
            postPad.set(dim, postPad.get(dim) + inLogic.getPostPad().get(dim));
        }
        DLogicInfo paddedLogic = new DLogicInfo(simdAxes, prePad, postPad);
        List<Integer> length = getLength();
        // The slice runs on the padded descriptor, and the output shape is the slice length.
        DLogicInfo outLogic = SliceBox.slicedLogicInfo(paddedShape, paddedLogic, getOffset(), getInc(), length);

        // Whether the out port already had memory info is read before setOutDesc, so that only an
        // unset one is replaced.
        boolean outBankSet = isMemInfoSet(outPort);
        DTensorDesc out = setOutDesc(outPort, length, outLogic, null);
        if (!outBankSet) {
            // the copy writes where its consumer reads, in its layout (see calcInDesc)
            out.setMemInfo(new DMemInfo());
        }
        // The output ranges are the input's scaled by 2^getQinfoExp(), and the output's unsigned
        // flag is set from the input's.
        fillQinfo(out.getQinfo(), scaledQinfo(in.getQinfo(), getQinfoExp(), outUnsigned(in.getQinfo().isUnsigned())));
    }

    /**
     * The ranges of the output are those of the input times 2^exp.
     */
    private int getQinfoExp() {
        // Example: mantShift 2 with unsigned2Signed gives an exponent of -3, so the ranges shrink
        // by a factor of 8.
        return -getMantShift() - (getUnsigned2Signed() ? 1 : 0);
    }

    private Boolean outUnsigned(Boolean inUnsigned) {
        // An unknown (null) flag stays unknown; otherwise the output is unsigned only when the
        // input is unsigned and no conversion is done.
        return inUnsigned == null ? null : inUnsigned && !getUnsigned2Signed();
    }

    @Override
    public void calcInDesc() {
        DTensorDesc in = getInPort();
        DTensorDesc out = getOutPort();
        if (!isMemInfoSet(outPort)) {
            // An output whose memory info was not set from outside is placed in bank L2.
            out.getMemInfo().setMemBank(MemBankNames.L2);
        }
        // With the conversion on, the input's signedness cannot be read from the output, so null
        // is passed; otherwise it is the output's.
        Boolean inUnsigned = getUnsigned2Signed() ? null : out.getQinfo().isUnsigned();
        // The negated exponent undoes the forward scaling: output ranges times 2^3 give back the
        // input ranges in the example above.
        fillQinfo(in.getQinfo(), scaledQinfo(out.getQinfo(), -getQinfoExp(), inUnsigned));
    }

    @Override
    public CopyZpTdb toTdbox() {
        return new CopyZpTdb(getTag(), getBeforePad(), getAfterPad(), getPadValue(), getPadExpFlag(), getOffset(),
                getInc(), getLength(), etensorDesc(inPort), etensorDesc(outPort), getMemConstraintsIdx(),
                getMantShift(), getUnsigned2Signed(), getWriteOut2In());
    }
}
