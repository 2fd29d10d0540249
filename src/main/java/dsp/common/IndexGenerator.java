package dsp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the indices that a list of per-dim patterns selects, last dim fastest. It starts before
 * the first index: each incIndex moves to the next one, so the first call gives the patterns'
 * offsets.
 */
public class IndexGenerator {
    private final List<Pattern> patterns;
    private final int[] counters;
    private boolean started = false;

    public IndexGenerator(List<Pattern> patterns) {
        this.patterns = patterns;
        this.counters = new int[patterns.size()];
    }

    public void incIndex() {
        if (!started) {
            started = true;
            return;
        }
        for (int dim = counters.length - 1; dim >= 0; dim--) {
            counters[dim]++;
            if (counters[dim] < patterns.get(dim).getLength() || dim == 0) {
                return;
            }
            counters[dim] = 0;
        }
    }

    public List<Integer> getCurIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int dim = 0; dim < counters.length; dim++) {
            Pattern pattern = patterns.get(dim);
            indices.add(pattern.getOffset() + counters[dim] * pattern.getInc());
        }
        return indices;
    }
}
