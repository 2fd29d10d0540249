/*
 * Copy box that pads a single dimension, padDimIdx, by beforePad and afterPad elements. Its
 * constructor is protected, so it is built only through a subclass; CopyZpIntTdb maps an index of
 * 0 to 3 before calling it.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A copy that zero-pads one dimension, padDimIdx, with beforePad and afterPad elements.
 */
public class CopyZpDimTdb extends CopyTdb {
    private int padDimIdx;
    private int beforePad;
    private int afterPad;

    protected CopyZpDimTdb(String tag, int padDimIdx, int beforePad, int afterPad,
                           EtensorDescriptor in, EtensorDescriptor out, int memConstraintsIdx) {
        super(tag);
        this.padDimIdx = padDimIdx;
        this.beforePad = beforePad;
        this.afterPad = afterPad;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // Banks come from the copy table only for ports that have none, after both ports are set.
        applyCopyMemConstraints(memConstraintsIdx, inPort, outPort);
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
}
