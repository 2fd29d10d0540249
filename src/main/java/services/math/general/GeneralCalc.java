package services.math.general;

import java.util.ArrayList;
import java.util.List;

/**
 * General shape calculations.
 */
public class GeneralCalc {

    /**
     * The shape without its size-1 dimensions, except the dimensions whose indices are in
     * untouchableDims, which are always kept. For example, [32, 1, 1, 4] with untouchable [0]
     * gives [32, 4], and [1, 1, 1] with untouchable [0] gives [1].
     */
    public static List<Integer> getSqueezedShape(List<Integer> dimSizes, List<Integer> untouchableDims) {
        List<Integer> squeezed = new ArrayList<>();
        for (int i = 0; i < dimSizes.size(); i++) {
            if (dimSizes.get(i) != 1 || untouchableDims.contains(i)) {
                squeezed.add(dimSizes.get(i));
            }
        }
        return squeezed;
    }
}
