package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A copy that zero-pads one dimension of a 3-dim tensor and transposes its first two dimensions
 * (H and W).
 */
public class CopyZpTrpHwTdb extends CopyZpDimTdb {

    public CopyZpTrpHwTdb(String tag, int padDimIdx, int beforePad, int afterPad,
                          EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx) {
        super(tag, padDimIdx, beforePad, afterPad, in, out, memConstraintsIdx);
    }
}
