/*
 * Describes a slice as a view box: the constructor stores per-dim offset, increment and length,
 * and calcOutDesc builds an output that reuses the input buffer. The output's strides are the
 * input strides times the increments, and its start is the strides weighted by the offsets.
 * calcInDesc reverses this to place an unplaced input from the output's placement. slicedLogicInfo
 * works out how the SIMD last vector and the pads change under the slice.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.TestOptions;
import dsp.etdmodel.boxes.SliceTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Slice with per-dim offset, increment and length (in vectors along the SIMD axis). The output is
 * a view into the input's buffer.
 */
public class SliceBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";

    public SliceBox(String tag, List<Integer> offset, List<Integer> inc, List<Integer> length, DTensorDesc in) {
        super(tag, inPort, outPort);
        // The lists are copied, so the caller may change its own lists later.
        setParamData("sliceOffset", new ArrayList<>(offset));
        setParamData("sliceInc", new ArrayList<>(inc));
        setParamData("sliceLength", new ArrayList<>(length));
        setInPort(inPort, in);
        calcOutDesc();
    }

    /**
     * Slices dim dimIdx only: length elements from offset from, every inc-th.
     */
    public SliceBox(String tag, DTensorDesc in, int dimIdx, int from, int inc, int length) {
        // Every dim except dimIdx is taken whole. For shape [8, 16], dimIdx 1, from 4, inc 2 and
        // length 6, the params are offset [0, 4], inc [1, 2] and length [8, 6].
        this(tag, oneDim(in.getShape().size(), dimIdx, 0, from), oneDim(in.getShape().size(), dimIdx, 1, inc),
                oneDimLength(in.getShape(), dimIdx, length), in);
        // The check runs after the delegated constructor has already computed the output. It tests
        // only the start, not whether the slice ends inside the dim.
        TestOptions.getInstance().assertion(from < in.getShape().get(dimIdx), "in slice, from must be smaller than dim size");
    }

    private static List<Integer> oneDim(int nofDims, int dimIdx, int value, int dimValue) {
        List<Integer> list = new ArrayList<>(Collections.nCopies(nofDims, value));
        list.set(dimIdx, dimValue);
        return list;
    }

    private static List<Integer> oneDimLength(List<Integer> shape, int dimIdx, int length) {
        List<Integer> list = new ArrayList<>(shape);
        list.set(dimIdx, length);
        return list;
    }

    public SliceBox(SliceBox source) {
        super(source);
    }

    @Override
    public SliceBox copy() {
        return new SliceBox(this);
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

    @Override
    public boolean isRealEngine() {
        // No engine runs for this box; the output is only a view of the input buffer.
        return false;
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        List<Integer> offset = getOffset();
        List<Integer> inc = getInc();
        List<Integer> length = getLength();
        List<Integer> inShape = in.getShape();

        // The loop runs over the input's memInc size, so offset and inc need at least that many
        // entries. For memInc [1, 8], inc [1, 2] and offset [0, 4], the output gets memInc [1, 16]
        // and addressOffset 32.
        List<Integer> inMemInc = in.getMemInfo().getMemInc();
        List<Integer> memInc = new ArrayList<>();
        int addressOffset = 0;
        for (int dim = 0; dim < inMemInc.size(); dim++) {
            memInc.add(inMemInc.get(dim) * inc.get(dim));
            addressOffset += inMemInc.get(dim) * offset.get(dim);
        }
        // Slicing keeps every dim in place, so the axis map is the identity.
        setViewOutDesc(outPort, in, length, slicedLogicInfo(inShape, in.getLogicInfo(), offset, inc, length), memInc,
                addressOffset, axis -> axis);
    }

    /**
     * An input with no address yet takes the buffer that the output, a view of it, was placed in.
     */
    @Override
    public void calcInDesc() {
        shareQinfoBack(getInPort(), getOutPort());
        DTensorDesc out = getOutPort();
        // Nothing is placed when the output is unset or its rank differs from the slice params.
        if (out == null || out.getMemInfo().getMemInc().size() != getInc().size()) {
            return;
        }
        List<Integer> memInc = new ArrayList<>();
        int addressOffset = 0;
        for (int dim = 0; dim < getInc().size(); dim++) {
            int outInc = out.getMemInfo().getMemInc().get(dim);
            // Any zero or non-dividing increment leaves the input as it was, and the partial
            // memInc is dropped. For out memInc [1, 16], inc [1, 2] and offset [0, 4], the input
            // gets memInc [1, 8] and offset 8*4 = 32, the reverse of calcOutDesc.
            if (getInc().get(dim) == 0 || outInc % getInc().get(dim) != 0) {
                return;
            }
            memInc.add(outInc / getInc().get(dim));
            addressOffset += memInc.get(dim) * getOffset().get(dim);
        }
        setViewInMemInfo(getInPort(), out, memInc, addressOffset);
    }

    /**
     * The logic info of a slice: along a SIMD axis the last vector keeps its lanes only when the
     * slice takes it; pads shrink by the part cut away (a slice reaching past the end, as the
     * copy that stands for a slice done already has, cuts nothing there).
     */
    static DLogicInfo slicedLogicInfo(List<Integer> inShape, DLogicInfo inLogic, List<Integer> offset,
                                      List<Integer> inc, List<Integer> length) {
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : inLogic.getSimdAxis()) {
            int axis = simdAxis.axis;
            // The slice takes the last vector when its last index is the dim's last index. For a
            // dim of 4 vectors, offset 1, inc 1 and length 3 give 1+2 = 3, so it is taken; length
            // 2 gives 2, so the last vector reports full simdSize lanes.
            boolean lastVecIncluded = offset.get(axis) + (length.get(axis) - 1) * inc.get(axis) == inShape.get(axis) - 1;
            int lastVecNofElements = lastVecIncluded ? simdAxis.lastVecNofElements : simdAxis.simdSize;
            simdAxes.add(new DSimdAxis(axis, lastVecNofElements, simdAxis.simdSize, length.get(axis)));
        }
        List<Integer> prePad = new ArrayList<>();
        List<Integer> postPad = new ArrayList<>();
        // Pads are kept only when both lists match the rank; otherwise both come out empty.
        if (inLogic.getPrePad().size() == inShape.size() && inLogic.getPostPad().size() == inShape.size()) {
            for (int dim = 0; dim < inShape.size(); dim++) {
                // end is one past the last index taken, capped at the dim size. For size 10,
                // prePad 2, postPad 3, offset 1, inc 1 and length 8: end = 9, prePad = max(0, 2-1)
                // = 1 and postPad = max(0, 9-7) = 2.
                int end = Math.min(inShape.get(dim), offset.get(dim) + (length.get(dim) - 1) * inc.get(dim) + 1);
                prePad.add(Math.max(0, inLogic.getPrePad().get(dim) - offset.get(dim)));
                postPad.add(Math.max(0, end - (inShape.get(dim) - inLogic.getPostPad().get(dim))));
            }
        }
        return new DLogicInfo(simdAxes, prePad, postPad);
    }

    @Override
    public SliceTdb toTdbox() {
        // Only the input descriptor is passed; the tdbox gets the slice from the params.
        return new SliceTdb(getTag(), getOffset(), getInc(), getLength(), etensorDesc(inPort));
    }
}
