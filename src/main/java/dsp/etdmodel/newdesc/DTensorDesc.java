package dsp.etdmodel.newdesc;

import dsp.common.Calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Descriptor of a physical tensor carried by a box port. The shape is in vectors along the SIMD
 * axis and in elements along the others; axis 0 is the innermost in memory. An empty shape and
 * empty infos mean "not set yet" and are filled by inference.
 */
public class DTensorDesc {
    private List<Integer> shape = new ArrayList<>();
    private DQinfo qinfo = new DQinfo();
    private DMemInfo memInfo = new DMemInfo();
    private DLogicInfo logicInfo = new DLogicInfo();

    public DTensorDesc() {
    }

    public DTensorDesc(List<Integer> shape, DQinfo qinfo, DMemInfo memInfo, DLogicInfo logicInfo) {
        this.shape = new ArrayList<>(shape);
        this.qinfo = qinfo;
        this.memInfo = memInfo;
        this.logicInfo = logicInfo;
    }

    /**
     * Deep copy.
     */
    public DTensorDesc(DTensorDesc other) {
        this(other.shape, new DQinfo(other.qinfo), new DMemInfo(other.memInfo), new DLogicInfo(other.logicInfo));
    }

    public List<Integer> getShape() {
        return shape;
    }

    public void setShape(List<Integer> shape) {
        this.shape = new ArrayList<>(shape);
    }

    public DQinfo getQinfo() {
        return qinfo;
    }

    public void setQinfo(DQinfo qinfo) {
        this.qinfo = qinfo;
    }

    public DMemInfo getMemInfo() {
        return memInfo;
    }

    public void setMemInfo(DMemInfo memInfo) {
        this.memInfo = memInfo;
    }

    public DLogicInfo getLogicInfo() {
        return logicInfo;
    }

    public void setLogicInfo(DLogicInfo logicInfo) {
        this.logicInfo = logicInfo;
    }

    /**
     * Lanes of a vector: from the first SIMD axis, else from the bit width of a 256-bit vector,
     * else 1 (a descriptor not set yet).
     */
    public int getSimdSize() {
        if (!logicInfo.getSimdAxis().isEmpty()) {
            return logicInfo.getSimdAxis().get(0).simdSize;
        }
        return qinfo.getnBits() > 0 ? 256 / qinfo.getnBits() : 1;
    }

    /**
     * The physical axis of the first SIMD axis, -1 when none is set.
     */
    public int getSimdFirstDim() {
        if (logicInfo.getSimdAxis().isEmpty()) {
            return -1;
        }
        return logicInfo.getSimdAxis().get(0).axis;
    }

    /**
     * Elements along dim: on a SIMD axis the full vectors plus the used lanes of the last one,
     * elsewhere the shape.
     */
    public int getLogicSize(int dim) {
        for (DSimdAxis simdAxis : logicInfo.getSimdAxis()) {
            if (simdAxis.axis == dim) {
                return (shape.get(dim) - 1) * simdAxis.simdSize + simdAxis.lastVecNofElements;
            }
        }
        return shape.get(dim);
    }

    public List<Integer> getLogicShape() {
        List<Integer> logicShape = new ArrayList<>();
        for (int dim = 0; dim < shape.size(); dim++) {
            logicShape.add(getLogicSize(dim));
        }
        return logicShape;
    }

    /**
     * Number of vectors of the tensor.
     */
    public int getTotalVecSize() {
        return Calc.vecProduct(shape);
    }

    public List<Integer> getNativeMemInc() {
        return denseMemInc(shape);
    }

    /**
     * Increments of a dense layout of shape, axis 0 innermost: [3,4,5] gives [1,3,12].
     */
    public static List<Integer> denseMemInc(List<Integer> shape) {
        List<Integer> memInc = new ArrayList<>();
        int inc = 1;
        for (int dimSize : shape) {
            memInc.add(inc);
            inc *= dimSize;
        }
        return memInc;
    }

    /**
     * The min/max values as a tensor: full size on the quantization axes, 1 elsewhere.
     */
    public TensorGeneral<DMinMax> getMinMaxTensor() {
        List<Integer> minMaxShape = new ArrayList<>();
        for (int dim = 0; dim < shape.size(); dim++) {
            minMaxShape.add(qinfo.getAxes().contains(dim) ? getLogicSize(dim) : 1);
        }
        return new TensorGeneral<>(minMaxShape, qinfo.getMinMaxList().toArray(new DMinMax[0]));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DTensorDesc)) {
            return false;
        }
        DTensorDesc other = (DTensorDesc) o;
        return shape.equals(other.shape) && Objects.equals(qinfo, other.qinfo)
                && Objects.equals(memInfo, other.memInfo) && Objects.equals(logicInfo, other.logicInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, qinfo, memInfo, logicInfo);
    }

    @Override
    public String toString() {
        return "DTensorDesc{shape=" + shape + ",qinfo=" + qinfo + ",memInfo=" + memInfo + ",logicInfo=" + logicInfo + "}";
    }
}
