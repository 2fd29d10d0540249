/*
 * Registers the input and output descriptors of an argmax step under fixed port names, and keeps
 * its axis and lane sizes as plain settings.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Finds the index of the largest element along dimension argMaxDim.
 */
public class ArgMaxTdb extends TdBox {
    public static String inPort = "input0";
    public static String outPort = "output0";

    private int argMaxDim;
    private int simdIdx;
    private int simdDimOriginSize;
    private int inSimdDimOriginSize;

    public ArgMaxTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int argMaxDim, int simdIdx,
                     int simdDimOriginSize, int inSimdDimOriginSize) {
        super(tag);
        this.argMaxDim = argMaxDim;
        this.simdIdx = simdIdx;
        this.simdDimOriginSize = simdDimOriginSize;
        this.inSimdDimOriginSize = inSimdDimOriginSize;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        // Cleared after the ports are set, so this box marks no memory-bank constraint on them.
        memConstraint = false;
    }
}
