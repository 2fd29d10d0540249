/*
 * Slice-and-concat parameters for broadcast nodes that are bounded by a maximum total tensor size,
 * built by the generic parent from the constrained node. outputSliceParams starts as null and is
 * exposed read-only through its getter.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.sb.blocks.SizeConstrainShapeBox;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.List;
import java.util.Map;

public class BroadcastFlnMaxTotalTensorSliceAndConcatParams extends GenericSlicesAndConcatsForTensorMaxTotalSizeParams {
    private Map<Integer, List<SliceParams>>  outputSliceParams = null;
    public BroadcastFlnMaxTotalTensorSliceAndConcatParams(SizeConstrainShapeBox origNode) {
        super(origNode);
    }

    public Map<Integer, List<SliceParams>> getOutputSliceParams() {
        return outputSliceParams;
    }
}
