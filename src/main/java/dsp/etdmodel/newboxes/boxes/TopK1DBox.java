/*
 * Describes a top-k box over dim 0 with one input and one output, built on SizeConstrainBox. The
 * constructor records kSize and the logic size of the input's first SIMD dim. calcOutDesc then
 * replaces dim 0 with the vector count for kSize elements, while the other dims keep the input's
 * sizes.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The kSize largest elements along dim 0, as 32-bit values in vectors of 8: dim 0 of the output
 * holds ceil(kSize / 8) vectors.
 */
public class TopK1DBox extends SizeConstrainBox {
    public static String kSizeName = "kSize";
    public static final int OCH_SIMD = 8;

    public TopK1DBox(String tag, DTensorDesc in, int kSize) {
        super(tag, 1, 1, false);
        setInPort(getInPortName(), in);
        setParamData(kSizeName, kSize);
        // A negative first-SIMD-dim index is clamped to 0, so the logic size of dim 0 is read
        // instead.
        setParamData("simdInLogicSize", in.getLogicSize(Math.max(in.getSimdFirstDim(), 0)));
        calcOutDesc();
    }

    public TopK1DBox(TopK1DBox other) {
        super(other);
    }

    @Override
    public TopK1DBox copy() {
        return new TopK1DBox(this);
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        // The axis is sized from kSize, not from the input. For example, kSize 20 at 8 lanes gives
        // ceil(20 / 8) = 3 vectors in dim 0.
        DSimdAxis simdAxis = simdAxisOfElements(0, getParamData(kSizeName).getInt(), OCH_SIMD);
        List<Integer> outShape = new ArrayList<>(in.getShape());
        outShape.set(0, simdAxis.vecDimSize);
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(List.of(simdAxis), zeros, zeros), null);
    }
}
