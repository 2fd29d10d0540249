package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A copy that zero-pads one dimension and interleaves the lanes of a source dimension into a sink
 * dimension, keeping the output lanes that maskOut allows.
 */
public class CopyZpIntTdb extends CopyZpDimTdb {
    private int intSrcDimIdx;
    private int intSnkDimIdx;
    private int interleaverType;
    private int maskIn;
    private int maskOut;

    public CopyZpIntTdb(String tag, int padDimIdx, int beforePad, int afterPad, int intSrcDimIdx, int intSnkDimIdx,
                        int interleaverType, int maskIn, int maskOut,
                        EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx) {
        // Only the NMS out copies use this box: by default (0) they read the results that the
        // NMS units leave in L1_SDSPA and write the L2 outputs (3).
        super(tag, padDimIdx, beforePad, afterPad, in, out, memConstraintsIdx == 0 ? 3 : memConstraintsIdx);
        this.intSrcDimIdx = intSrcDimIdx;
        this.intSnkDimIdx = intSnkDimIdx;
        this.interleaverType = interleaverType;
        this.maskIn = maskIn;
        this.maskOut = maskOut;
    }

    public int getIntSrcDimIdx() {
        return intSrcDimIdx;
    }

    public int getIntSnkDimIdx() {
        return intSnkDimIdx;
    }

    public int getInterleaverType() {
        return interleaverType;
    }

    public int getMaskOut() {
        return maskOut;
    }
}
