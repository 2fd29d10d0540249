/*
 * Declares what a box exposes for slicing: sliceable dims, the main shape to slice by, and each
 * input's slices derived from the main input's slices.
 */
package converter.stages.sb.blocks;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.List;
import java.util.Map;

public interface SizeConstrainSliceInterface extends SizeConstrainInterface {

    List<Integer> getListOfSliceableDims();

    List<Integer> getMainShapeToSliceBy();

    List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName, List<Integer> inputShape, Map<Integer, List<SliceParams>> mainInputSlice, int dim);
}
