package dsp.etdmodel.newboxes.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One slice along one dim: its offset, increment and length.
 */
public class SliceParams {
    public int offset;
    public int inc;
    public int len;

    public SliceParams(int offset, int inc, int len) {
        this.offset = offset;
        this.inc = inc;
        this.len = len;
    }

    /**
     * Cuts a dim of dimSize into numOfSlices slices of sliceSize, the last one taking what is
     * left. With startSliceFromZero every slice starts at offset 0 (a broadcast dim read again
     * for each slice).
     */
    public static List<SliceParams> getSliceParams(int dimSize, int numOfSlices, int sliceSize, boolean startSliceFromZero) {
        List<SliceParams> sliceParamsList = new ArrayList<>();
        for (int sliceIdx = 0; sliceIdx < numOfSlices; sliceIdx++) {
            int offset = startSliceFromZero ? 0 : sliceIdx * sliceSize;
            int len = sliceIdx == numOfSlices - 1 ? dimSize - offset : Math.min(sliceSize, dimSize - offset);
            sliceParamsList.add(new SliceParams(offset, 1, len));
        }
        return sliceParamsList;
    }
}
