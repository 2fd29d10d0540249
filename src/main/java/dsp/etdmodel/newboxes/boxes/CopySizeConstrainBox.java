/*
 * Computes the output descriptor of a size-constrained copy from pad and slice params kept in the
 * param map, in one of three modes: the input as is, a slice then a pad, or a pad alone. The first
 * constructor seeds identity params (zero pads, unit-stride slice of the whole input) and computes
 * the output. The second runs the first and then overwrites pads and slice and recomputes. In the
 * pad-only mode calcOutDesc rewrites the slice params to cover the whole padded tensor, so the
 * stored slice always matches the output.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Size-constrained copy that pads and slices: with sliceFirst it slices the input and then pads
 * the slice; otherwise it only pads. In one-dim mode the slice length of dim 0 counts elements.
 */
public class CopySizeConstrainBox extends SizeConstrainBox {
    public static String padExpFlag = "padExpFlag";
    public static String mantShift = "mantShift";

    /**
     * Stays false unless the second constructor sets it.
     */
    private boolean sliceFirst;
    private boolean isCopyNoPadNoSlice;

    /**
     * A plain copy of the input; with isCopyNoPadNoSlice the output always keeps the input's shape.
     */
    public CopySizeConstrainBox(String tag, DTensorDesc in, boolean paddingFlag, boolean isCopyNoPadNoSlice) {
        super(tag, 1, 1, Collections.singletonList(in), MultiInputsType.GENERIC, paddingFlag);
        int nofDim = in.getShape().size();
        setParamData(PadParams.padValue, new Param(0));
        setParamData("prePadAfter", new Param(new ArrayList<>(Collections.nCopies(nofDim, 0))));
        setParamData("postPadAfter", new Param(new ArrayList<>(Collections.nCopies(nofDim, 0))));
        setParamData(padExpFlag, Param.setBoolList(Collections.nCopies(nofDim, false)));
        setSlice(Collections.nCopies(nofDim, 0), Collections.nCopies(nofDim, 1), in.getShape());
        setParamData(mantShift, 0);
        setParamData(GeneralParams.unsigned2Signed, false);
        setIsOneDim(false);
        // calcOutDesc runs before isCopyNoPadNoSlice is assigned on the next line, so at this
        // point the pad-only branch runs; with zero pads its output has the input's shape.
        calcOutDesc();
        this.isCopyNoPadNoSlice = isCopyNoPadNoSlice;
        // The shapes before slicing are kept in fields of the base class; the second constructor
        // refreshes only the output one.
        inputShapeBeforeSlices = new ArrayList<>(in.getShape());
        outputShapeBeforeSlices = new ArrayList<>(getOutPortData().getShape());
    }

    public CopySizeConstrainBox(String tag, List<Integer> beforePad, List<Integer> afterPad, List<Integer> offset,
                                List<Integer> inc, List<Integer> length, DTensorDesc in, boolean paddingFlag, boolean sliceFirst) {
        // The delegate computes a zero-pad output first, which the following lines replace with
        // the given pads and slice.
        this(tag, in, paddingFlag, false);
        this.sliceFirst = sliceFirst;
        setParamData("prePadAfter", new Param(new ArrayList<>(beforePad)));
        setParamData("postPadAfter", new Param(new ArrayList<>(afterPad)));
        setSlice(offset, inc, length);
        calcOutDesc();
        outputShapeBeforeSlices = new ArrayList<>(getOutPortData().getShape());
    }

    public CopySizeConstrainBox(CopySizeConstrainBox other) {
        super(other);
        sliceFirst = other.sliceFirst;
        isCopyNoPadNoSlice = other.isCopyNoPadNoSlice;
    }

    @Override
    public CopySizeConstrainBox copy() {
        return new CopySizeConstrainBox(this);
    }

    private void setSlice(List<Integer> offset, List<Integer> inc, List<Integer> length) {
        setParamData("sliceOffset", new Param(new ArrayList<>(offset)));
        setParamData("sliceInc", new Param(new ArrayList<>(inc)));
        setParamData("sliceLength", new Param(new ArrayList<>(length)));
    }

    private void setIsOneDim(boolean isOneDim) {
        setParamData("oneDFlag", isOneDim);
    }

    public boolean isOneDim() {
        return getParamData("oneDFlag").getBoolean();
    }

    /**
     * Pads shape and logic info by the pad params.
     */
    private DTensorDesc pad(DTensorDesc in) {
        List<Integer> before = getParamData("prePadAfter").getIntList();
        List<Integer> after = getParamData("postPadAfter").getIntList();
        List<Integer> shape = new ArrayList<>();
        List<Integer> prePad = new ArrayList<>();
        List<Integer> postPad = new ArrayList<>();
        DLogicInfo inLogic = in.getLogicInfo();
        // Per dim the size grows by both pads, and the new pads add to the input's own logic pads,
        // a missing entry counting as 0: a dim of 10 with before 1, after 2 and an input logic pre
        // pad of 3 gives size 13 and pre pad 4.
        for (int dim = 0; dim < in.getShape().size(); dim++) {
            shape.add(in.getShape().get(dim) + before.get(dim) + after.get(dim));
            prePad.add(before.get(dim) + (inLogic.getPrePad().size() > dim ? inLogic.getPrePad().get(dim) : 0));
            postPad.add(after.get(dim) + (inLogic.getPostPad().size() > dim ? inLogic.getPostPad().get(dim) : 0));
        }
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : inLogic.getSimdAxis()) {
            // Any post pad on a SIMD axis marks its last vector as full (simdSize lanes); without
            // one the input's count is kept.
            int lastVecNofElements = after.get(simdAxis.axis) > 0 ? simdAxis.simdSize : simdAxis.lastVecNofElements;
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdAxis.simdSize, shape.get(simdAxis.axis)));
        }
        return new DTensorDesc(shape, in.getQinfo(), in.getMemInfo(), new DLogicInfo(simdAxes, prePad, postPad));
    }

    /**
     * Slices by the slice params; in one-dim mode the length of dim 0 is turned from elements to
     * vectors and the last vector keeps the elements that the copy brings.
     */
    private DTensorDesc slice(DTensorDesc in) {
        List<Integer> length = new ArrayList<>(getParamData("sliceLength").getIntList());
        int oneDimElements = -1;
        if (isOneDim()) {
            oneDimElements = length.get(0);
            // The element count turns into vectors by rounding up: 20 elements with a SIMD size of
            // 8 give 3 vectors.
            length.set(0, (int) Math.ceil((double) oneDimElements / in.getSimdSize()));
        }
        DLogicInfo logicInfo = SliceBox.slicedLogicInfo(in.getShape(), in.getLogicInfo(),
                getParamData("sliceOffset").getIntList(), getParamData("sliceInc").getIntList(), length);
        // Only the first SIMD axis of the sliced logic info gets its last-vector count fixed.
        if (oneDimElements >= 0 && !logicInfo.getSimdAxis().isEmpty()) {
            DSimdAxis simdAxis = logicInfo.getSimdAxis().get(0);
            int nofElements = oneDimElements;
            if (getParamData("sliceInc").getIntList().get(0) == 1) {
                // a unit stride realigns the input vectors that the slice touches: the lanes past
                // the slice hold the rest of them (up to the input's end) until the mask clears them
                int simdSize = in.getSimdSize();
                int offset = getParamData("sliceOffset").getIntList().get(0);
                int offsetInVec = offset % simdSize;
                // Example: SIMD size 8, offset 5, 10 elements and a logic size of 40: offsetInVec
                // is 5 and touched is ceil(15/8)*8 = 16, so nofElements = min(2*8, min(16, 40) -
                // 5) = 11.
                int touched = (int) Math.ceil((double) (oneDimElements + offsetInVec) / simdSize) * simdSize;
                nofElements = Math.min(length.get(0) * simdSize,
                        Math.min(touched, in.getLogicSize(0) - offset + offsetInVec) - offsetInVec);
            }
            // The elements beyond the full vectors: 11 elements in 2 vectors leave 3 in the last
            // one; with a non-unit stride, 20 elements in 3 vectors leave 4.
            simdAxis.lastVecNofElements = nofElements - (length.get(0) - 1) * in.getSimdSize();
        }
        return new DTensorDesc(length, in.getQinfo(), in.getMemInfo(), logicInfo);
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        DTensorDesc out;
        if (isCopyNoPadNoSlice) {
            // The stored slice length is set to the input shape, and the input descriptor itself
            // serves as the output.
            setParamData("sliceLength", new Param(new ArrayList<>(in.getShape())));
            out = in;
        } else if (sliceFirst) {
            out = pad(slice(in));
        } else {
            int nofDim = in.getShape().size();
            List<Integer> before = getParamData("prePadAfter").getIntList();
            List<Integer> after = getParamData("postPadAfter").getIntList();
            List<Integer> length = new ArrayList<>();
            for (int dim = 0; dim < nofDim; dim++) {
                length.add(in.getShape().get(dim) + before.get(dim) + after.get(dim));
            }
            // Offsets 0, stride 1 and the padded size as length, which replaces any slice the
            // second constructor set.
            setSlice(Collections.nCopies(nofDim, 0), Collections.nCopies(nofDim, 1), length);
            out = pad(in);
        }
        setOutDesc(getOutPortName(), out.getShape(), new DLogicInfo(out.getLogicInfo()), in);
    }

    @Override
    public void calcInDesc() {
        // Backward pass: the output's quantization info is shared back onto the input.
        shareQinfoBack(getInPortData(0), getOutPortData());
    }
}
