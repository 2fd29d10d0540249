/*
 * Describes one oriented-box IoU threshold step as a box with thirty in ports and a single
 * condition output, outIOUCond. The constructor stores thrIOU and mlBoxes and binds each
 * descriptor argument to its static port name. It then clears memConstraint without applying a
 * bank table, so no port's bank is set here. The constant and LUT tensors arrive as ordinary
 * inputs, just like the coordinates.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the oriented NMS loop: checks the IoU of each oriented box with the max box against
 * the threshold, with its constants and LUTs as inputs and iouTemp as a work buffer.
 */
public class ThrIOUValueObbTdb extends TdBox {
    /**
     * The static names are the keys under which the constructor binds each descriptor; it is these
     * strings, not the field names, that identify the ports.
     */
    public static String maxXPort = "maxX";
    public static String maxYPort = "maxY";
    public static String targetXPort = "targetX";
    public static String targetYPort = "targetY";
    public static String inSqrPort_a = "inSqr_a";
    public static String inSqrPort_b = "inSqr_b";
    public static String inSqrPort_c = "inSqr_c";
    public static String inSqrPort_scov = "inSqr_scov";
    public static String inMaxScoreSqrPort = "inMaxScoreSqr";
    /**
     * cordinatePort keeps the spelling Cordinate, and the constant ports carry a _16Bit suffix;
     * anything that looks up these ports must use exactly the same strings.
     */
    public static String cordinatePort = "Cordinate";
    public static String const1Port = "const1_16Bit";
    public static String const0Port = "const0_16Bit";
    public static String const1e7Port = "const1e7_16Bit";
    public static String constminus2Port = "constminus2_16Bit";
    public static String const4Port = "const4_16Bit";
    public static String constminus23Port = "constminus23_16Bit";
    public static String constswh8Port = "constswh8_16Bit";
    public static String constswh4Port = "constswh4_16Bit";
    public static String constswh4_1Port = "constswh4_1_16Bit";
    public static String const7Port = "const7_16Bit";
    public static String const0x4000Port = "const0x4000_16Bit";
    public static String constlog2Port = "constlog2_16Bit";
    public static String const2Port = "const2_16Bit";
    public static String constsxy4Port = "constsxy4_16Bit";
    public static String lutSqrt1Port = "lutSqrt1";
    public static String lutExpMsbPort = "lutExpMsb";
    public static String lutExpLsbPort = "lutExpLsb";
    public static String lutDiv1Port = "lutDiv1";
    public static String lutLogPort = "lutLog";
    /**
     * iouTemp is registered as an in port even though it serves as a work buffer, so no out port
     * exists for it.
     */
    public static String iouTempPort = "iouTemp";
    public static String outIOUCondPort = "outIOUCond";

    private int thrIOU;
    private double mlBoxes;

    /**
     * The parameter order does not follow the port declaration order: inSqr_b, inSqr_c and
     * inSqr_scov come late and constswh4_1 comes last, so callers must match arguments by position
     * with care.
     */
    public ThrIOUValueObbTdb(String tag, EtensorDescriptor maxX, EtensorDescriptor maxY, EtensorDescriptor targetX,
                             EtensorDescriptor targetY, EtensorDescriptor inSqr_a, EtensorDescriptor inMaxScoreSqr,
                             EtensorDescriptor outIOUCond, int thrIOU, EtensorDescriptor cordinate,
                             EtensorDescriptor const1, EtensorDescriptor const0, EtensorDescriptor const1e7,
                             EtensorDescriptor lutSqrt1, EtensorDescriptor lutExpMsb, EtensorDescriptor lutExpLsb,
                             EtensorDescriptor lutDiv1, EtensorDescriptor lutLog, EtensorDescriptor iouTemp,
                             EtensorDescriptor inSqr_b, EtensorDescriptor inSqr_c, double mlBoxes,
                             EtensorDescriptor constminus2, EtensorDescriptor const4, EtensorDescriptor constminus23,
                             EtensorDescriptor constswh8, EtensorDescriptor constswh4, EtensorDescriptor const7,
                             EtensorDescriptor const0x4000, EtensorDescriptor constlog2, EtensorDescriptor const2,
                             EtensorDescriptor inSqr_scov, EtensorDescriptor constsxy4,
                             EtensorDescriptor constswh4_1) {
        super(tag);
        this.thrIOU = thrIOU;
        this.mlBoxes = mlBoxes;
        setInPort(maxXPort, maxX);
        setInPort(maxYPort, maxY);
        setInPort(targetXPort, targetX);
        setInPort(targetYPort, targetY);
        setInPort(inSqrPort_a, inSqr_a);
        setInPort(inMaxScoreSqrPort, inMaxScoreSqr);
        setOutPort(outIOUCondPort, outIOUCond);
        // From here the constants and LUTs are bound in argument order, with inSqr_b and inSqr_c
        // following iouTemp.
        setInPort(cordinatePort, cordinate);
        setInPort(const1Port, const1);
        setInPort(const0Port, const0);
        setInPort(const1e7Port, const1e7);
        setInPort(lutSqrt1Port, lutSqrt1);
        setInPort(lutExpMsbPort, lutExpMsb);
        setInPort(lutExpLsbPort, lutExpLsb);
        setInPort(lutDiv1Port, lutDiv1);
        setInPort(lutLogPort, lutLog);
        setInPort(iouTempPort, iouTemp);
        setInPort(inSqrPort_b, inSqr_b);
        setInPort(inSqrPort_c, inSqr_c);
        setInPort(constminus2Port, constminus2);
        setInPort(const4Port, const4);
        setInPort(constminus23Port, constminus23);
        setInPort(constswh8Port, constswh8);
        setInPort(constswh4Port, constswh4);
        setInPort(const7Port, const7);
        setInPort(const0x4000Port, const0x4000);
        setInPort(constlog2Port, constlog2);
        setInPort(const2Port, const2);
        setInPort(inSqrPort_scov, inSqr_scov);
        setInPort(constsxy4Port, constsxy4);
        setInPort(constswh4_1Port, constswh4_1);
        // This is cleared after all ports exist; since no memConstraintsIdx is taken, no bank
        // table entry applies to this box.
        memConstraint = false;
    }
}
