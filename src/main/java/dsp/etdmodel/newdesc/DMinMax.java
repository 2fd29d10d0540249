/*
 * Holds a min/max pair as public mutable fields, with value equality.
 */
package dsp.etdmodel.newdesc;

import java.util.Objects;

/**
 * The real-valued range that a quantized tensor (or one of its channels) covers.
 */
public class DMinMax {
    public double min;
    public double max;

    public DMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Copies both bounds; DQinfo uses this so that its list holds ranges of its own.
     */
    public DMinMax(DMinMax other) {
        this(other.min, other.max);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DMinMax)) {
            return false;
        }
        DMinMax other = (DMinMax) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0. This matches
        // Objects.hash in hashCode, so equal ranges hash alike.
        return Double.compare(min, other.min) == 0 && Double.compare(max, other.max) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        return "[" + min + "," + max + "]";
    }
}
