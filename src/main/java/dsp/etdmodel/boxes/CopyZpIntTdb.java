package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A copy that zero-pads one dimension and interleaves the lanes of a source dimension into a sink
 * dimension, keeping the output lanes that maskOut allows.
 */
public class CopyZpIntTdb extends CopyTdb {
    private int padDimIdx;
    private int beforePad;
    private int afterPad;
    private int intSrcDimIdx;
    private int intSnkDimIdx;
    private int interleaverType;
    private int maskIn;
    private int maskOut;

    public CopyZpIntTdb(String tag, int padDimIdx, int beforePad, int afterPad, int intSrcDimIdx, int intSnkDimIdx,
                        int interleaverType, int maskIn, int maskOut,
                        EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx) {
        super(tag);
        this.padDimIdx = padDimIdx;
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        this.intSrcDimIdx = intSrcDimIdx;
        this.intSnkDimIdx = intSnkDimIdx;
        this.interleaverType = interleaverType;
        this.maskIn = maskIn;
        this.maskOut = maskOut;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // Only the NMS out copies use this box: by default (0) they read the results that the
        // NMS units leave in L1_SDSPA and write the L2 outputs (3).
        applyCopyMemConstraints(memConstraintsIdx == 0 ? 3 : memConstraintsIdx, inPort, outPort);
    }

    public int getPadDimIdx() {
        return padDimIdx;
    }

    public int getBeforePad() {
        return beforePad;
    }

    public int getAfterPad() {
        return afterPad;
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

    public int getMaskIn() {
        return maskIn;
    }

    public int getMaskOut() {
        return maskOut;
    }
}
