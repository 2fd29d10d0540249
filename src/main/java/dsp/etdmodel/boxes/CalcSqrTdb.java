package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the NMS: computes the areas of the boxes from their coordinates.
 */
public class CalcSqrTdb extends TdBox {
    public static String cordinatePort = "Cordinate";
    public static String outSqrPort = "outSqr";

    public CalcSqrTdb(String tag, EtensorDescriptor cordinate, EtensorDescriptor outSqr) {
        super(tag);
        setInPort(cordinatePort, cordinate);
        setOutPort(outSqrPort, outSqr);
        memConstraint = false;
    }
}
