/*
 * Declares an engine box with four in ports and one out port for the IoU condition. The in ports
 * carry the intersection heights, the intersection lengths, an area and the area of the max-score
 * box. It records the integer threshold thrIOU.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS loop: checks the IoU of each box with the max box against the threshold.
 */
public class ThrIOUValueTdb extends TdBox {
    public static String heightIntersPort = "heightInters";
    public static String lengthIntersPort = "lengthInters";
    public static String inSqrPort = "inSqr";
    public static String inMaxScoreSqrPort = "inMaxScoreSqr";
    public static String outIOUCondPort = "outIOUCond";

    private int thrIOU;

    public ThrIOUValueTdb(String tag, EtensorDescriptor heightInters, EtensorDescriptor lengthInters,
                          EtensorDescriptor inSqr, EtensorDescriptor inMaxScoreSqr, EtensorDescriptor outIOUCond,
                          int thrIOU) {
        super(tag);
        this.thrIOU = thrIOU;
        setInPort(heightIntersPort, heightInters);
        setInPort(lengthIntersPort, lengthInters);
        setInPort(inSqrPort, inSqr);
        setInPort(inMaxScoreSqrPort, inMaxScoreSqr);
        setOutPort(outIOUCondPort, outIOUCond);
        // Cleared after the ports are set; unlike boxes that call applyMemConstraints, this one
        // picks no constraint index.
        memConstraint = false;
    }
}
