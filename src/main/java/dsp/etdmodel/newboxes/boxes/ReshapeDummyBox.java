package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.ReshapeTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reshape of a dense tensor to another shape of the same total size; only the view changes. It
 * is later replaced by a chain of unite and split boxes.
 */
public class ReshapeDummyBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String outShapeParam = "outShape";
    public static String simdIdxParam = "simdIdx";

    public ReshapeDummyBox(String tag) {
        super(tag, inPort, outPort);
    }

    /**
     * The SIMD axis stays at the input's index, or at the last dim when the output has fewer.
     */
    public ReshapeDummyBox(String tag, DTensorDesc in, List<Integer> outShape) {
        this(tag);
        setParamData(outShapeParam, new ArrayList<>(outShape));
        setInPort(inPort, in);
        calcOutDesc();
    }

    public ReshapeDummyBox(String tag, DTensorDesc in, List<Integer> outShape, int simdIdx) {
        this(tag);
        setParamData(outShapeParam, new ArrayList<>(outShape));
        setParamData(simdIdxParam, simdIdx);
        setInPort(inPort, in);
        calcOutDesc();
    }

    /**
     * Reshape to the given output descriptor, which the out port holds as is.
     */
    public ReshapeDummyBox(String tag, DTensorDesc in, DTensorDesc out) {
        this(tag);
        setParamData(outShapeParam, new ArrayList<>(out.getShape()));
        setInPort(inPort, in);
        setOutPort(outPort, out);
    }

    public ReshapeDummyBox(ReshapeDummyBox source) {
        super(source);
    }

    @Override
    public ReshapeDummyBox copy() {
        return new ReshapeDummyBox(this);
    }

    public List<Integer> getOutShape() {
        return getParamData(outShapeParam).getIntList();
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        List<Integer> outShape = getOutShape();
        int simdIdx;
        if (getParamData(simdIdxParam) != null) {
            simdIdx = getParamData(simdIdxParam).getInt();
        } else {
            simdIdx = Math.min(Math.max(in.getSimdFirstDim(), 0), outShape.size() - 1);
        }
        List<DSimdAxis> simdAxes = new ArrayList<>();
        if (!in.getLogicInfo().getSimdAxis().isEmpty()) {
            DSimdAxis inSimd = in.getLogicInfo().getSimdAxis().get(0);
            simdAxes.add(new DSimdAxis(simdIdx, inSimd.lastVecNofElements, inSimd.simdSize, outShape.get(simdIdx)));
        }
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        DLogicInfo logicInfo = new DLogicInfo(simdAxes, zeros, zeros);
        List<Integer> memInc = in.getMemInfo().getMemInc().isEmpty() ? new ArrayList<>() : DTensorDesc.denseMemInc(outShape);
        setViewOutDesc(outPort, in, outShape, logicInfo, memInc, 0, axis -> axis);
    }

    /**
     * An input with no address yet takes the output's buffer.
     */
    @Override
    public void calcInDesc() {
        DTensorDesc in = getInPort();
        shareQinfoBack(in, getOutPort());
        if (in == null || in.getShape().isEmpty()) {
            return;
        }
        setViewInMemInfo(in, getOutPort(), in.getNativeMemInc(), 0);
    }

    @Override
    public ReshapeTdb toTdbox() {
        return new ReshapeTdb(getTag(), etensorDesc(inPort), etensorDesc(outPort));
    }
}
