/*
 * Declares a box with one input port and one output port that records kSize and simdInLogicSize as
 * given, and clears memConstraint instead of choosing a constraint index.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * The kSize largest elements of its input.
 */
public class TopKTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    private int kSize;
    private int simdInLogicSize;

    public TopKTdb(String tag, EtensorDescriptor in, EtensorDescriptor out, int kSize, int simdInLogicSize) {
        super(tag);
        this.kSize = kSize;
        this.simdInLogicSize = simdInLogicSize;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
