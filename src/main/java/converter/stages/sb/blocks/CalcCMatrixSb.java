/*
 * Describes a box that takes coordinates, angles, two constant inputs and sine and cosine LUTs,
 * and produces four outputs that share one shape, together with an mlAngles setting. That shape is
 * the coordinate input's mantissa with dimension index 3 forced to 1, keeping the input's exponent
 * shape and type. toTdBox passes all ten ports and mlAngles to a CalcCMatrixTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CalcCMatrixTdb;

import java.util.ArrayList;

public class CalcCMatrixSb extends ShapeBox {
    public static String cordinatePort = "Cordinate";
    public static String anglesPort = "Angles";
    public static String outSqrPort_a = "outSqr_a";
    public static String outSqrPort_b = "outSqr_b";
    public static String outSqrPort_c = "outSqr_c";
    public static String outSqrPort_scov = "outSqr_scov";

    public static String const0833Port = "const0833_16Bit";
    public static String lutSinPort = "lutSin";
    public static String lutCosPort = "lutCos";
    public static final String mlAnglesName = "mlAngles";
    public static String const2Port = "const2_16Bit";

    /**
     * Registers every port with empty data, so the full constructor finds every port name already
     * present.
     */
    public CalcCMatrixSb(String tag) {
        super(tag);
        this.setInPort(cordinatePort, new SbData());
        this.setInPort(anglesPort, new SbData());
        this.setOutPort(outSqrPort_a, new SbData());
        this.setOutPort(outSqrPort_b, new SbData());
        this.setOutPort(outSqrPort_c, new SbData());
        this.setOutPort(outSqrPort_scov, new SbData());
        this.setInPort(const0833Port, new SbData());
        this.setInPort(lutSinPort, new SbData());
        this.setInPort(lutCosPort, new SbData());
        this.setInPort(const2Port, new SbData());
    }
    
    public CalcCMatrixSb(String tag, SbData Cordinate, SbData angles, SbData const0833, SbData lutsin,  SbData lutcos, double  mlAngles, SbData const2) {
        this(tag);
        this.setInPort(cordinatePort, Cordinate);
        this.setInPort(anglesPort, angles);
        this.setInPort(const0833Port, const0833);
        this.setInPort(lutSinPort, lutsin);
        this.setInPort(lutCosPort, lutcos);
        // mlAngles is stored as a double and read back with getDouble in toTdBox.
        this.setParamData(mlAnglesName, mlAngles);
        this.setInPort(const2Port, const2);
        // The shape is computed after the coordinate port is attached, because the shape is
        // derived from that port.
        calcOutputShape();
    }

    public CalcCMatrixSb(CalcCMatrixSb other) {
        super(other);
    }

    @Override
    public CalcCMatrixSb copy() {
        return new CalcCMatrixSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = (SbData) this.getPortData(cordinatePort);
        // Copying the size list into a new ArrayList lets index 3 change without altering the
        // input's own shape. The input needs at least four dimensions, or set(3, 1) throws
        // IndexOutOfBoundsException. For example, [2, 8, 8, 5] becomes [2, 8, 8, 1].
        ArrayList<Integer> inDimSize = new ArrayList<Integer>(inSbData.mant.getDimSizes());
        inDimSize.set(3,1);
        Shape outShape = new Shape(inDimSize);
        Shape expInShape = inSbData.getExp();

        SbData outSbData = new SbData(outShape, expInShape, inSbData.getType());
        // All four outputs hold the same SbData instance.
        this.setOutPort(outSqrPort_a, outSbData);
        this.setOutPort(outSqrPort_b, outSbData);
        this.setOutPort(outSqrPort_c, outSbData);
        this.setOutPort(outSqrPort_scov, outSbData);
    }

    /**
     * Arguments follow CalcCMatrixTdb's positional order. outSqr_a comes before the constant and
     * LUT inputs, outSqr_b and outSqr_c come after them, and outSqr_scov comes last.
     */
    @Override
    public CalcCMatrixTdb toTdBox() {

        CalcCMatrixTdb tdbox =new CalcCMatrixTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(cordinatePort)),
                new EtensorDescriptor((SbData) this.getPortData(anglesPort)),
                new EtensorDescriptor((SbData) this.getPortData(outSqrPort_a)),
                new EtensorDescriptor((SbData) this.getPortData(const0833Port)),
                new EtensorDescriptor((SbData) this.getPortData(lutSinPort)),
                new EtensorDescriptor((SbData) this.getPortData(lutCosPort)),
                new EtensorDescriptor((SbData) this.getPortData(outSqrPort_b)),
                new EtensorDescriptor((SbData) this.getPortData(outSqrPort_c)),
                this.getParamData(mlAnglesName).getDouble(),
                new EtensorDescriptor((SbData) this.getPortData(const2Port)),
                new EtensorDescriptor((SbData) this.getPortData(outSqrPort_scov)));

        return tdbox;
    }
}
