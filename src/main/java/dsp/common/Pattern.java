package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The indices taken along one dim of a tensor: length indices from offset, inc apart.
 */
public class Pattern {
    private final int offset;
    private final int inc;
    private final int length;

    public Pattern(int offset, int inc, int length) {
        this.offset = offset;
        this.inc = inc;
        this.length = length;
    }

    public int getOffset() {
        return offset;
    }

    public int getInc() {
        return inc;
    }

    public int getLength() {
        return length;
    }

    /**
     * One pattern per dim, from the offsets, increments and lengths of the dims.
     */
    public static List<Pattern> getPatternList(List<Integer> offsets, List<Integer> incs, List<Integer> lengths) {
        List<Pattern> patterns = new ArrayList<>();
        for (int dim = 0; dim < offsets.size(); dim++) {
            patterns.add(new Pattern(offsets.get(dim), incs.get(dim), lengths.get(dim)));
        }
        return patterns;
    }

    public static List<Pattern> getPatternList(int[] offsets, int[] incs, int[] lengths) {
        return getPatternList(toList(offsets), toList(incs), toList(lengths));
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }
}
