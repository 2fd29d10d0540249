package services.math.general;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dimension layouts of the SB data shapes. The letters name the dimensions in order (m/c: the
 * SIMD lanes of an output/input map, H, W, C: channels, M: output channel vectors, X: the
 * flattened spatial dimension); asList() gives, for each of them, its index in the shape, as
 * Shape.setByIndexList takes it.
 */
public enum Layouts {
    mHWM(0, 1, 2, 3),
    mCX(0, 1, 2),
    mXC(0, 1, 2),
    cHWC(0, 1, 2, 3),
    cHWCM(0, 1, 2, 3, 4);

    private final List<Integer> dimIndices;

    Layouts(Integer... dimIndices) {
        this.dimIndices = Collections.unmodifiableList(Arrays.asList(dimIndices));
    }

    public List<Integer> asList() {
        return dimIndices;
    }
}
