/*
 * Keeps, per input port name and per dim, the slice parameters for splitting a size-constrained
 * box, and derives one concat per dim from the main input's slices to join the pieces back.
 * initConcatParamsDefault only reads listOfSlicesPerIdxPerInput and returns early while it is
 * empty, so the slices must be stored before it runs.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.SbData;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SlicesAndConcatsParamsBase {
    /**
     * Maps input port name to dim to that input's slices along the dim. An empty list at a dim
     * counts as sliced for isIdxSlicedInInput but not for isIdxSlicedInAnyInput.
     */
    protected Map<String, Map<Integer, List<SliceParams>>> listOfSlicesPerIdxPerInput;
    protected Map<Integer, ConcatParams> listOfConcatsPerIdx;
    protected ShapeBox origNode;
    protected SizeConstrainSliceInterface sizeConstrain;

    /**
     * numOfInputs is the count of pieces joined along dim; the constructor takes dim first.
     */
    public static class ConcatParams {
        int numOfInputs;
        int dim;

        public ConcatParams(int dim, int numOfInputs) {
            this.numOfInputs = numOfInputs;
            this.dim = dim;
        }
    }

    public SlicesAndConcatsParamsBase(ShapeBox origNode, SizeConstrainSliceInterface sizeConstrain) {
        this.origNode = origNode;
        this.sizeConstrain = sizeConstrain;
        listOfSlicesPerIdxPerInput = new HashMap<>();
        listOfConcatsPerIdx = new HashMap<>();
    }

    /**
     * An unknown input name makes the outer get return null, so the chained call throws
     * NullPointerException; an unknown idx returns null.
     */
    public List<SliceParams> getListOfSlicesPerInputPerIdx(String inputName, int idx) {
        return listOfSlicesPerIdxPerInput.get(inputName).get(idx);
    }

    public ConcatParams getListOfConcatsPerInputPerIdx(int idx) {
        return listOfConcatsPerIdx.get(idx);
    }

    public boolean isIdxSlicedInAnyInput(int idx) {
        for (Map<Integer, List<SliceParams>> slicesList : listOfSlicesPerIdxPerInput.values())
            if (slicesList.containsKey(idx) && !slicesList.get(idx).isEmpty())
                return true;
        return false;
    }

    public boolean isIdxSlicedInInput(String inputName, int idx) {
        return listOfSlicesPerIdxPerInput.containsKey(inputName) && listOfSlicesPerIdxPerInput.get(inputName).containsKey(idx);
    }


    /**
     * Returns the first key, in HashMap order, whose port data size equals mainShape, and
     * otherwise an arbitrary key. The map must be non-empty, and each key must name a port holding
     * SbData.
     */
    private String getMainInputNameByShape(ShapeBox shapeBox, List<Integer> mainShape) {
        for (String name : listOfSlicesPerIdxPerInput.keySet()) {
            if (((SbData) shapeBox.getPortData(name)).getMant().getDimSizes().equals(mainShape))
                return name;
        }
        return listOfSlicesPerIdxPerInput.keySet().iterator().next();
    }

    protected void initConcatParamsDefault(SizeConstrainSliceInterface origNode) {
        if (listOfSlicesPerIdxPerInput.isEmpty())
            return;
        // Uses the argument's shape box, not the origNode field.
        String mainInputName = getMainInputNameByShape(origNode.getShapeBox(), origNode.getMainShapeToSliceBy());
        if (listOfSlicesPerIdxPerInput.get(mainInputName).isEmpty())
            return;

        Map<Integer, List<SliceParams>> mainInputSlicesParams = listOfSlicesPerIdxPerInput.get(mainInputName);
        // Each sliced dim of the main input gets a concat with as many inputs as it has slice
        // entries, so {1: three slices} gives ConcatParams(1, 3); dims sliced only in other inputs
        // get none.
        List<Integer> dimsList = new ArrayList<>(mainInputSlicesParams.keySet());
        Collections.reverse(dimsList);
        for (Integer dim : dimsList) //the main input's slices serve as the concat template
            listOfConcatsPerIdx.put(dim, new ConcatParams(dim, listOfSlicesPerIdxPerInput.get(mainInputName).get(dim).size()));
    }
}
