/*
 * Registers one step of the box-matrix computation: coordinates, angles, two constant tensors and
 * the sine and cosine LUTs as inputs, and the a, b, c and covariance tensors as outputs. mlAngles
 * is kept as a double scale, not as an exponent.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * A unit of the oriented NMS: computes the a, b, c and covariance terms of the boxes from their
 * coordinates and angles (through the sine and cosine LUTs).
 */
public class CalcCMatrixTdb extends TdBox {
    public static String cordinatePort = "Cordinate";
    public static String anglesPort = "Angles";
    public static String const0833Port = "const0833_16Bit";
    public static String lutSinPort = "lutSin";
    public static String lutCosPort = "lutCos";
    public static String const2Port = "const2_16Bit";
    public static String outSqrPort_a = "outSqr_a";
    public static String outSqrPort_b = "outSqr_b";
    public static String outSqrPort_c = "outSqr_c";
    public static String outSqrPort_scov = "outSqr_scov";

    private double mlAngles;

    /**
     * The parameters interleave inputs and outputs (outSqr_a third, mlAngles ninth, const2 tenth),
     * and all descriptors share one type, so a call in the wrong order compiles and binds the
     * wrong port.
     */
    public CalcCMatrixTdb(String tag, EtensorDescriptor cordinate, EtensorDescriptor angles,
                          EtensorDescriptor outSqr_a, EtensorDescriptor const0833, EtensorDescriptor lutSin,
                          EtensorDescriptor lutCos, EtensorDescriptor outSqr_b, EtensorDescriptor outSqr_c,
                          double mlAngles, EtensorDescriptor const2, EtensorDescriptor outSqr_scov) {
        super(tag);
        this.mlAngles = mlAngles;
        setInPort(cordinatePort, cordinate);
        setInPort(anglesPort, angles);
        setOutPort(outSqrPort_a, outSqr_a);
        setInPort(const0833Port, const0833);
        setInPort(lutSinPort, lutSin);
        setInPort(lutCosPort, lutCos);
        setOutPort(outSqrPort_b, outSqr_b);
        setOutPort(outSqrPort_c, outSqr_c);
        setInPort(const2Port, const2);
        setOutPort(outSqrPort_scov, outSqr_scov);
        // Cleared after all ten ports are set, so the box marks no bank constraint.
        memConstraint = false;
    }
}
