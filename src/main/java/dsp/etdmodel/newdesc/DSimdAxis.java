package dsp.etdmodel.newdesc;

import java.util.Objects;

/**
 * A physical axis that holds SIMD vectors: its index, the SIMD size, the number of vectors along
 * it and how many lanes of the last vector hold data (negative after a promote that leaves the
 * last vector empty and the one before it partly filled).
 */
public class DSimdAxis {
    public int axis;
    public int lastVecNofElements;
    public int simdSize;
    public int vecDimSize;

    public DSimdAxis(int axis, int lastVecNofElements, int simdSize, int vecDimSize) {
        this.axis = axis;
        this.lastVecNofElements = lastVecNofElements;
        this.simdSize = simdSize;
        this.vecDimSize = vecDimSize;
    }

    public DSimdAxis(DSimdAxis other) {
        this(other.axis, other.lastVecNofElements, other.simdSize, other.vecDimSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DSimdAxis)) {
            return false;
        }
        DSimdAxis other = (DSimdAxis) o;
        return axis == other.axis && lastVecNofElements == other.lastVecNofElements
                && simdSize == other.simdSize && vecDimSize == other.vecDimSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(axis, lastVecNofElements, simdSize, vecDimSize);
    }

    @Override
    public String toString() {
        return "{axis=" + axis + ",lastVecNofElements=" + lastVecNofElements + ",simdSize=" + simdSize
                + ",vecDimSize=" + vecDimSize + "}";
    }
}
