package dsp.etdmodel.newdesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The logical view of a physical tensor: its SIMD axes and the pads before and after each axis.
 * Empty lists mean "not set yet" and are filled by inference.
 */
public class DLogicInfo {
    private List<DSimdAxis> simdAxis = new ArrayList<>();
    private List<Integer> prePad = new ArrayList<>();
    private List<Integer> postPad = new ArrayList<>();

    public DLogicInfo() {
    }

    public DLogicInfo(List<DSimdAxis> simdAxis, List<Integer> prePad, List<Integer> postPad) {
        setSimdAxis(simdAxis);
        setPrePad(prePad);
        setPostPad(postPad);
    }

    public DLogicInfo(DLogicInfo other) {
        this(other.simdAxis, other.prePad, other.postPad);
    }

    public List<DSimdAxis> getSimdAxis() {
        return simdAxis;
    }

    /**
     * The SIMD axis on physical axis axis, null when there is none.
     */
    public DSimdAxis getSimdAxis(int axis) {
        for (DSimdAxis simdAxisEntry : simdAxis) {
            if (simdAxisEntry.axis == axis) {
                return simdAxisEntry;
            }
        }
        return null;
    }

    public void setSimdAxis(List<DSimdAxis> simdAxis) {
        this.simdAxis = new ArrayList<>();
        for (DSimdAxis axis : simdAxis) {
            this.simdAxis.add(new DSimdAxis(axis));
        }
    }

    public List<Integer> getPrePad() {
        return prePad;
    }

    public void setPrePad(List<Integer> prePad) {
        this.prePad = new ArrayList<>(prePad);
    }

    public List<Integer> getPostPad() {
        return postPad;
    }

    public void setPostPad(List<Integer> postPad) {
        this.postPad = new ArrayList<>(postPad);
    }

    /**
     * Clears the SIMD axes and the pads, so that inference takes them from the neighbour port.
     */
    public void setUndefined() {
        simdAxis = new ArrayList<>();
        prePad = new ArrayList<>();
        postPad = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DLogicInfo)) {
            return false;
        }
        DLogicInfo other = (DLogicInfo) o;
        return simdAxis.equals(other.simdAxis) && prePad.equals(other.prePad) && postPad.equals(other.postPad);
    }

    @Override
    public int hashCode() {
        return Objects.hash(simdAxis, prePad, postPad);
    }

    @Override
    public String toString() {
        return "{simdAxis=" + simdAxis + ",prePad=" + prePad + ",postPad=" + postPad + "}";
    }
}
