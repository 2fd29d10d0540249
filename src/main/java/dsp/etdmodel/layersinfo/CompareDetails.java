package dsp.etdmodel.layersinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * How a test compares an FLN's (or a network's) output with the reference: the comparison type,
 * its threshold (for LSB_MAX the largest error in LSB bits) and, optionally, value ranges that get
 * their own largest error in bits.
 */
public class CompareDetails {

    public enum CompareType {
        LSB_MAX,
        NMS
    }

    /**
     * Reference values in [minValue, maxValue] may differ by up to maxErrorInBits.
     */
    public static class MaxErrorInBitsSpecialRange {
        private double minValue;
        private double maxValue;
        private double maxErrorInBits;

        public MaxErrorInBitsSpecialRange(double minValue, double maxValue, double maxErrorInBits) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.maxErrorInBits = maxErrorInBits;
        }
    }

    private CompareType compareType;
    private double threshold;
    private List<MaxErrorInBitsSpecialRange> maxErrorInBitsSpecialRanges = new ArrayList<>();

    /**
     * For gson, so that a threshold read from JSON without ranges gets an empty list.
     */
    private CompareDetails() {
    }

    public CompareDetails(CompareType compareType, double threshold) {
        this.compareType = compareType;
        this.threshold = threshold;
    }

    public CompareDetails(CompareType compareType, double threshold, List<MaxErrorInBitsSpecialRange> maxErrorInBitsSpecialRanges) {
        this(compareType, threshold);
        this.maxErrorInBitsSpecialRanges = new ArrayList<>(maxErrorInBitsSpecialRanges);
    }
}
