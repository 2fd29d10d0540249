package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS: the intersection of the boxes with the max box along one axis.
 */
public class InterSTwoLinesTdb extends TdBox {
    public static String inCordinatePort = "inCordinate";
    public static String inMaxCordinatePort = "inMaxCordinate";
    public static String outIntersectionPort = "outIntersection";

    public InterSTwoLinesTdb(String tag, EtensorDescriptor inCordinate, EtensorDescriptor inMaxCordinate,
                             EtensorDescriptor outIntersection) {
        super(tag);
        setInPort(inCordinatePort, inCordinate);
        setInPort(inMaxCordinatePort, inMaxCordinate);
        setOutPort(outIntersectionPort, outIntersection);
        memConstraint = false;
    }
}
