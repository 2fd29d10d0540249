/*
 * Builds slice parameters along one dimension for each registered input of a size-constrained box,
 * then fills the base class's default concat parameters. Callers register a slice size per input
 * port with setSliceSizePerDimPerInput before calling initParams.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DLayerNormalizationChSliceAndConcatParams extends DSlicesAndConcatsParamsBase {

    /**
     * Maps input port name to slice width. initParams considers only ports registered here.
     */
    private Map<String, Integer> sliceSizePerInput = new HashMap<>();

    public DLayerNormalizationChSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        super(sizeConstrainSliceInterface.getDBox(), sizeConstrainSliceInterface);
    }

    public void setSliceSizePerDimPerInput(String inputName, Integer sliceSize) {
        sliceSizePerInput.put(inputName, sliceSize);
    }

    public void initParams() {
        List<Integer> sliceableDims = sizeConstrain.getListOfSliceableDims();
        // Only the first sliceable dimension reported by the constraint is sliced.
        int sliceDimIdx = sliceableDims.get(0);
        for(Map.Entry<String, Integer> entry : sliceSizePerInput.entrySet()) {
            String portName = entry.getKey();
            DTensorDesc inputSb = (DTensorDesc) origNode.getPortData(portName);
            int sliceSize = entry.getValue();
            int dimsize = (int) inputSb.getShape().get(sliceDimIdx);
            // An input already within the slice size gets no slice entry and stays whole.
            if(sliceSize >= dimsize) continue;
            // For example, dimsize 70 with sliceSize 32 gives ceil(70/32) = 3 slices.
            int numOfSlices = (int) Math.ceil(dimsize / (double) sliceSize);
            Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<Integer, List<SliceParams>>();

            List<SliceParams> sliceIdxParam = SliceParams.getSliceParams(dimsize, numOfSlices, sliceSize, false);
            sliceIdxParamsList.put(sliceDimIdx, sliceIdxParam);
            listOfSlicesPerIdxPerInput.put(portName, sliceIdxParamsList);
        }

        initConcatParamsDefault(this.sizeConstrain);
    }
}
