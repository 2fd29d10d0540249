/*
 * Slice-and-concat parameters for broadcast FLN nodes, built on the generic max-total-tensor-size
 * parameters and adding a per-index map of output SliceParams.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;

import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;

import java.util.List;
import java.util.Map;

public class DBroadcastFlnMaxTotalTensorSliceAndConcatParams extends DGenericSlicesAndConcatsForTensorMaxTotalSizeParams {
    private Map<Integer, List<SliceParams>> outputSliceParams;

    /**
     * The size-constraint box is cast to the slice interface expected by the generic base
     * constructor.
     */
    public DBroadcastFlnMaxTotalTensorSliceAndConcatParams(SizeConstrainBox origNode) {
        super((DSizeConstrainSliceInterface) origNode);
    }


    public Map<Integer, List<SliceParams>> getOutputSliceParams() {
        return this.outputSliceParams;
    }

}
