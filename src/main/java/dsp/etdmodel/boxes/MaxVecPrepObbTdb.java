/*
 * Describes the NMS box for oriented boxes, which has nine input ports and five output ports. The
 * constructor registers each descriptor under its own port name. It then places four of the
 * outputs in L1_SDSPA, gives outIoUTemp no bank here, and clears the inherited memConstraint flag.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the oriented NMS loop: gathers the coordinates, angle and terms of the max box.
 */
public class MaxVecPrepObbTdb extends TdBox {
    /**
     * outMaxClassIndexPort here is named outMaxClassIndex, while in the FindMaxVector boxes a
     * field of the same name maps to outMaxVecIndex, so the same field name does not give the same
     * port string.
     */
    public static String inMaxClassIndexPort = "inMaxClassIndex";
    public static String inMaxVectorIndexPort = "inMaxVectorIndex";
    public static String inMaxElementIndexPort = "inMaxElementIndex";
    public static String inSQRPort_a = "inSQR_a";
    public static String inSQRPort_b = "inSQR_b";
    public static String inSQRPort_c = "inSQR_c";
    public static String inSQRPort_scov = "inSQR_scov";
    public static String inCordinatePort = "inCordinate";
    public static String inAnglesPort = "inAngles";
    public static String outMaxCordinatePort = "outMaxCordinate";
    public static String outMaxSQRPort = "outMaxSQR";
    public static String outMaxClassIndexPort = "outMaxClassIndex";
    public static String outMaxAnglePort = "outMaxAngle";
    public static String outIoUTempPort = "outIoUTemp";

    /**
     * The parameter order does not follow the port groups. inAngles, outMaxAngle and outIoUTemp
     * come after the first three outputs, and inSQR_b, inSQR_c and inSQR_scov come last. A caller
     * passing descriptors by position has to follow this signature exactly.
     */
    public MaxVecPrepObbTdb(String tag, EtensorDescriptor inMaxClassIndex, EtensorDescriptor inMaxVectorIndex,
                            EtensorDescriptor inMaxElementIndex, EtensorDescriptor inSQR_a,
                            EtensorDescriptor inCordinate, EtensorDescriptor outMaxCordinate,
                            EtensorDescriptor outMaxSQR, EtensorDescriptor outMaxClassIndex,
                            EtensorDescriptor inAngles, EtensorDescriptor outMaxAngle, EtensorDescriptor outIoUTemp,
                            EtensorDescriptor inSQR_b, EtensorDescriptor inSQR_c, EtensorDescriptor inSQR_scov) {
        super(tag);
        setInPort(inMaxClassIndexPort, inMaxClassIndex);
        setInPort(inMaxVectorIndexPort, inMaxVectorIndex);
        setInPort(inMaxElementIndexPort, inMaxElementIndex);
        setInPort(inSQRPort_a, inSQR_a);
        setInPort(inCordinatePort, inCordinate);
        setOutPort(outMaxCordinatePort, outMaxCordinate);
        setOutPort(outMaxSQRPort, outMaxSQR);
        setOutPort(outMaxClassIndexPort, outMaxClassIndex);
        setInPort(inAnglesPort, inAngles);
        setOutPort(outMaxAnglePort, outMaxAngle);
        setOutPort(outIoUTempPort, outIoUTemp);
        setInPort(inSQRPort_b, inSQR_b);
        setInPort(inSQRPort_c, inSQR_c);
        setInPort(inSQRPort_scov, inSQR_scov);
        // The max box feeds the concats that NmsObbMemAlloc places in L1_SDSPA; the IoU temp
        // buffer follows its producers.
        for (String port : new String[]{outMaxCordinatePort, outMaxSQRPort, outMaxClassIndexPort, outMaxAnglePort}) {
            setMemBank(port, MemBankNames.L1_SDSPA);
        }
        memConstraint = false;
    }
}
