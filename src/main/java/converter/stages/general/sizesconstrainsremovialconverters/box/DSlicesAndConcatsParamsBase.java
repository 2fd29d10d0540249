/*
 * Holds a box's slicing plan. For each port name it maps a dimension index to that dimension's
 * slices, and it maps a dimension index to how the pieces are concatenated back. Subclass
 * constructors fill the slice map and then call initConcatParamsDefault, which derives one concat
 * per dimension key of the main port.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DSlicesAndConcatsParamsBase {

    protected Map<String, Map<Integer, List<SliceParams>>> listOfSlicesPerIdxPerInput;
    protected Map<Integer, ConcatParams> listOfConcatsPerIdx;
    protected DBox origNode;
    protected DSizeConstrainSliceInterface sizeConstrain;

    /**
     * Number of pieces joined along dim.
     */
    static public class ConcatParams {
        int numOfInputs;
        int dim;

        public ConcatParams(int dim, int numOfInputs) {
            this.numOfInputs = numOfInputs;
            this.dim = dim;
        }
    }

    public DSlicesAndConcatsParamsBase(DBox origNode,
                                       DSizeConstrainSliceInterface sizeConstrain) {
        this.origNode = origNode;
        this.sizeConstrain = sizeConstrain;
        listOfSlicesPerIdxPerInput = new HashMap<>();
        listOfConcatsPerIdx = new HashMap<>();
    }

    public List<SliceParams> getListOfSlicesPerInputPerIdx(String inputName, int idx) {
        // The port name must have an entry, or the outer lookup is null and the chained get
        // throws; a dim index with no key returns null.
        return listOfSlicesPerIdxPerInput.get(inputName).get(idx);
    }

    public ConcatParams getListOfConcatsPerInputPerIdx(int idx) {
        return listOfConcatsPerIdx.get(idx);
    }

    /**
     * A dim counts as sliced only if some port has a non-empty list for it.
     */
    public boolean isIdxSlicedInAnyInput(int idx) {
        for (Map<Integer, List<SliceParams>> slicesPerInput: listOfSlicesPerIdxPerInput.values()) {
            if (slicesPerInput.containsKey(idx)  && !slicesPerInput.get(idx).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks key presence only, without the emptiness test used by isIdxSlicedInAnyInput.
     */
    public boolean isIdxSlicedInInput(String inputName, int idx) {
        return listOfSlicesPerIdxPerInput.containsKey(inputName) &&
        listOfSlicesPerIdxPerInput.get(inputName).containsKey(idx);
    }

    /**
     * Among several ports with the main shape, HashMap order decides which one wins; with no
     * match, it falls back to the first key, so the map must not be empty.
     */
    private String getMainInputNameByShape(DBox dBox, List<Integer> mainShape) {
        for(String name : listOfSlicesPerIdxPerInput.keySet()){
            if( ((DTensorDesc) dBox.getPortData(name)).getShape().equals(mainShape)) {
                return name;
            }
        }
        return  listOfSlicesPerIdxPerInput.keySet().iterator().next();
    }

    protected void initConcatParamsDefault(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        if (listOfSlicesPerIdxPerInput.isEmpty()) {return;}
        String mainInputName = getMainInputNameByShape(sizeConstrainSliceInterface.getDBox(),
                sizeConstrainSliceInterface.getMainShapeToSliceBy().second);
        // A main port with no dim entries leaves the concat map empty.
        if(listOfSlicesPerIdxPerInput.get(mainInputName).isEmpty()) {return;}
        Map<Integer, List<SliceParams>> mainInputSlicesParams =
                listOfSlicesPerIdxPerInput.get(mainInputName);
        List<Integer> dimsList = new ArrayList<>(mainInputSlicesParams.keySet());
        Collections.reverse(dimsList);
        for (Integer dim: dimsList) {
            // numOfInputs is the main port's slice count along that dim.
            listOfConcatsPerIdx.put(dim,
                    new ConcatParams(dim, listOfSlicesPerIdxPerInput.get(mainInputName).get(dim).size()));
        }
    }
}
