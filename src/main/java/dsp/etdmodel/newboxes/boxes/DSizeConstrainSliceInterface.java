package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.List;
import java.util.Map;

/**
 * A box that may be cut into slices along its dims, each input sliced in relation to the main
 * port's slices.
 */
public interface DSizeConstrainSliceInterface {

    DBox getDBox();

    boolean getPadding();

    List<Integer> getListOfSliceableDims();

    /**
     * The port whose shape decides the slices, and that shape.
     */
    Tuple2<String, List<Integer>> getMainShapeToSliceBy();

    List<Integer> getInputShapeBeforeSlices();

    List<Integer> getOutputShapeBeforeSlices();

    List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName, List<Integer> inputShape,
                                                             Map<Integer, List<SliceParams>> mainInputSlice, int dim);
}
