/*
 * Computes the slice sizes for a CastBox that is being cut into pieces. It follows the generic
 * slice-and-concat parameters, but pads the slice size whenever the cast's output simd size is
 * larger than its input simd size.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;

import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.CastBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.List;

public class DCastFlnSliceAndConcatParams extends DGenericSliceAndConcatParams {

    public DCastFlnSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, List<Integer> maxDimSize, int maxIncSize) {
        super(sizeConstrain, maxDimSize, maxIncSize);
    }

    @Override
    protected List<SliceParams> getSliceParams(int dimIdx, int dimSize, int numOfSlices, int sliceSize, boolean startSliceFromZero) {
        // A slice size of 1 is passed through unchanged and never rounded.
        if (sliceSize == 1) {
            return SliceParams.getSliceParams(dimSize, numOfSlices, sliceSize, startSliceFromZero);
        }
        int outSimdSize = ((CastBox)origNode).getSimdOut();
        int inSimdSize = ((CastBox)origNode).getInPortData(0).getSimdSize();
        // The integer ratio is at least 1 inside this branch, so the modulo below can never divide
        // by zero.
        if (outSimdSize > inSimdSize) {
            // round the slice size up to a multiple of the out/in simd ratio
            while (sliceSize % (outSimdSize / inSimdSize) != 0) {
                // Example: outSimd 32 and inSimd 8 give a ratio of 4, so a slice size of 10 is
                // raised to 12.
                sliceSize++;
            }
        }
        return SliceParams.getSliceParams(dimSize, numOfSlices, sliceSize, startSliceFromZero);
    }
}
