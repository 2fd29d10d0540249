/*
 * Describes a broadcast box with one input port, in, and one output port, out. The constructor
 * stores simdBroadcastIndicator, the unsigned-input flag and vectorExponentIndicator as fields and
 * sets none of them again later. It sets no memory bank on either port and clears the inherited
 * memConstraint flag instead.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Broadcasts elements of its input across the lanes.
 */
public class DuplicateElementTdb extends TdBox {
    public static String inPort = "in";
    public static String outPort = "out";

    private int simdBroadcastIndicator;
    private boolean simdBroadcastInputUnsigned;
    private int vectorExponentIndicator;

    public DuplicateElementTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int simdBroadcastIndicator,
                               boolean simdBroadcastInputUnsigned, int vectorExponentIndicator) {
        super(tag);
        this.simdBroadcastIndicator = simdBroadcastIndicator;
        this.simdBroadcastInputUnsigned = simdBroadcastInputUnsigned;
        this.vectorExponentIndicator = vectorExponentIndicator;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
