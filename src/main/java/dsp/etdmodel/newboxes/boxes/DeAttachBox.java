/*
 * Slices a tensor and realigns it so that the data starts a new vector. The slice offset,
 * increment and length are stored as list params, along with zero-point padding after the data and
 * all-zero padding before it, and the overlap count. calcOutDesc derives the logic layout with
 * SliceBox.slicedLogicInfo and resizedLogicInfo, resizes dims 0 and 1, and recomputes how full the
 * last vector of axis 0 is. calcInDesc shares quantization info from the output back to the input,
 * and toTdbox passes every param to DeAttachTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.DeAttachTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Slices the input and realigns it by overlap lanes to start a new vector: dim 0 loses one vector
 * and gains the added zero points, dim 1 gains its added zero points.
 */
public class DeAttachBox extends DBox1In1Out {
    public static String inputPort = "input";
    public static String outputPort = "output";
    /**
     * These constants name both the params and the constructor arguments, so the constructor
     * qualifies them with the class name wherever an argument shadows them.
     */
    public static String overlap = "overlap";
    public static String addZpAfter = "addZpAfter";
    public static String addZpBefore = "addZpBefore";

    public DeAttachBox(String tag, DTensorDesc in, List<Integer> offset, List<Integer> inc, List<Integer> length,
                       List<Integer> addZpAfter, int overlap) {
        super(tag, inputPort, outputPort);
        setInPort(inputPort, in);
        // Each list is copied into a new ArrayList, so later changes to the caller's lists do not
        // reach the params.
        setParamData("sliceOffset", new Param(new ArrayList<>(offset)));
        setParamData("sliceInc", new Param(new ArrayList<>(inc)));
        setParamData("sliceLength", new Param(new ArrayList<>(length)));
        setParamData(DeAttachBox.addZpAfter, new Param(new ArrayList<>(addZpAfter)));
        // There is one zero per input dim, so before.get(1) in calcOutDesc exists whenever the
        // input has a second dim.
        setParamData(addZpBefore, new Param(new ArrayList<>(Collections.nCopies(in.getShape().size(), 0))));
        setParamData(DeAttachBox.overlap, new Param(overlap));
        calcOutDesc();
    }

    public DeAttachBox(DeAttachBox source) {
        super(source);
    }

    @Override
    public DeAttachBox copy() {
        return new DeAttachBox(this);
    }

    @Override
    public void calcOutDesc() {
        // While the input is unset, no output is derived.
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        List<Integer> offset = getList("sliceOffset");
        List<Integer> inc = getList("sliceInc");
        List<Integer> length = getList("sliceLength");
        List<Integer> after = getList(addZpAfter);
        List<Integer> before = getList(addZpBefore);
        DLogicInfo sliced = SliceBox.slicedLogicInfo(in.getShape(), in.getLogicInfo(), offset, inc, length);
        List<Integer> outShape = new ArrayList<>(length);
        // Dim 0 drops one vector and adds its zero points. For example, length [5, 3], after [2,
        // 1] and before [0, 0] give [6, 4]. Any dims beyond 1 keep their slice length.
        outShape.set(0, length.get(0) - 1 + after.get(0) + before.get(0));
        if (outShape.size() > 1) {
            outShape.set(1, length.get(1) + after.get(1) + before.get(1));
        }
        DLogicInfo outLogic = resizedLogicInfo(sliced, outShape);
        // Only the SIMD axis on dim 0 has its last-vector count replaced; other axes keep what
        // resizedLogicInfo gave them.
        for (DSimdAxis simdAxis : outLogic.getSimdAxis()) {
            if (simdAxis.axis == 0) {
                simdAxis.lastVecNofElements = realignedLastVec(in, simdAxis.simdSize, offset.get(0), length.get(0),
                        outShape.get(0));
            }
        }
        setOutDesc(outputPort, outShape, outLogic, in);
    }

    /**
     * The lanes of the last output vector that hold data: the elements read from vector offset on,
     * less the simdSize - overlap lanes that the realignment drops, spread over outVecs vectors
     * (at least one lane, at most a full vector).
     */
    private int realignedLastVec(DTensorDesc in, int simdSize, int offset, int length, int outVecs) {
        // Worked example with simdSize 32, overlap 8, an input dim 0 of 10 vectors and logic size
        // 300, offset 2, length 8 and outVecs 7. Since 2 + 8 reaches the end, read = 300 - 64 =
        // 236, valid = 236 - 24 = 212, and the result is min(32, 212 - 192) = 20 lanes.
        int read = offset + length >= in.getShape().get(0) ? in.getLogicSize(0) - offset * simdSize : length * simdSize;
        int valid = read - (simdSize - getParamData(overlap).getInt());
        return Math.max(1, Math.min(simdSize, valid - (outVecs - 1) * simdSize));
    }

    @Override
    public void calcInDesc() {
        // Quantization info flows backward from the output to the input.
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public DeAttachTdb toTdbox() {
        return new DeAttachTdb(getTag(), etensorDesc(inputPort), etensorDesc(outputPort), getList("sliceOffset"),
                getList("sliceInc"), getList("sliceLength"), getList(addZpBefore), getList(addZpAfter),
                getParamData(overlap).getInt());
    }
}
