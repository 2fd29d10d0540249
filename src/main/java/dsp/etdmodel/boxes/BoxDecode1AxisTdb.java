/*
 * Registers a one-axis box-decode step: anchors, ifmap and lut as inputs, and ofmap and four loop
 * buffers as outputs. The decode factors, the low and high thresholds and the exponents are kept
 * as int settings.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Decodes the boxes of one axis from the anchors through the LUT; the loop ports are buffers the
 * engine keeps between its loops.
 */
public class BoxDecode1AxisTdb extends TdBox {
    public static String anchorsPort = "anchors";
    public static String ifmapPort = "ifmap";
    public static String lutPort = "lut";
    public static String ofmapPort = "ofmap";
    public static String loops1c3cPort = "loops1c3c";
    public static String loops1w3wPort = "loops1w3w";
    public static String loops2Qtx4lowPort = "loops2Qtx4low";
    public static String loops2ExpLut4hghPort = "loops2ExpLut4hgh";

    private int factorX;
    private int factorWX;
    private int thrXlow;
    private int thrXhigh;
    private int expIn;
    private int expDelta;

    /**
     * The arguments after tag are six ints, then eight descriptors. The descriptors arrive as
     * anchors, ifmap, ofmap, lut, so ofmap comes before lut, and a caller must keep that order
     * since all of them have one type.
     */
    public BoxDecode1AxisTdb(String tag, int factorX, int factorWX, int thrXlow, int thrXhigh, int expIn,
                             int expDelta, EtensorDescriptor anchors, EtensorDescriptor ifmap,
                             EtensorDescriptor ofmap, EtensorDescriptor lut, EtensorDescriptor loops1c3c,
                             EtensorDescriptor loops1w3w, EtensorDescriptor loops2Qtx4low,
                             EtensorDescriptor loops2ExpLut4hgh) {
        super(tag);
        this.factorX = factorX;
        this.factorWX = factorWX;
        this.thrXlow = thrXlow;
        this.thrXhigh = thrXhigh;
        this.expIn = expIn;
        this.expDelta = expDelta;
        setInPort(anchorsPort, anchors);
        setInPort(ifmapPort, ifmap);
        setOutPort(ofmapPort, ofmap);
        setInPort(lutPort, lut);
        setOutPort(loops1c3cPort, loops1c3c);
        setOutPort(loops1w3wPort, loops1w3w);
        setOutPort(loops2Qtx4lowPort, loops2Qtx4low);
        setOutPort(loops2ExpLut4hghPort, loops2ExpLut4hgh);
        // Cleared last, so no bank constraint is marked for any of the eight ports.
        memConstraint = false;
    }
}
