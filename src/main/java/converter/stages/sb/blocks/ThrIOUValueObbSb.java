/*
 * Describes one shape-stage block whose ports are coordinate inputs, squared-value inputs, a
 * max-score input, fixed constant and lookup-table inputs, and an integer ThrIOU threshold, with a
 * single condition-mask output. Both constructors register every port under the static key names
 * below. The full constructor then replaces the placeholders with real data and sizes the output
 * from inSqr_a. toTdBox later hands all port data and the two parameters, in a fixed positional
 * order, to a ThrIOUValueObbTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ThrIOUValueObbTdb;

import services.math.general.Layouts;

/**
 * Checks the IoU of the boxes against the ThrIOU threshold and outputs a condition mask.
 */
public class ThrIOUValueObbSb extends ShapeBox {
    /**
     * Keys under which the coordinate and square inputs are stored; setInPort and getPortData use
     * the same key, so each must stay distinct from every other port and parameter key in this
     * class, or one entry would overwrite another.
     */
    public static String maxXPort = "maxX";
    public static String maxYPort = "maxY";
    public static String targetXPort = "targetX";
    public static String targetYPort = "targetY";
    public static String inSqrPort_a = "inSqr_a";
    public static String inSqrPort_b = "inSqr_b";
    public static String inSqrPort_c = "inSqr_c";
    public static String inSqrPort_scov = "inSqr_scov";
    /**
     * Parameter key rather than a port: the threshold is stored through setParamData and read back
     * with getInt in toTdBox.
     */
    public static String ThrIOUParam = "ThrIOU";
    public static String inMaxScoreSqrPort = "inMaxScoreSqr" ;
    public static String outIOUCondPort = "outIOUCond";
    /**
     * Parameter key for the double mlBoxes value, which only the full constructor sets and toTdBox
     * reads with getDouble.
     */
    public static String mlBoxesName = "mlBoxes";
    public static String cordinatePort = "Cordinate";
    /**
     * Keys for constant and lookup-table inputs; this block only forwards their data to the Tdb
     * and does no arithmetic on their contents.
     */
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
    public static String iouTempPort = "iouTemp";

    /**
     * CTOR from tag
     *
     * @param tag given tag
     */
    public ThrIOUValueObbSb(String tag) {
        // Registers an empty SbData on every port and a zero threshold, so later lookups by key
        // find an entry; no output shape is computed yet because the inputs are still empty.
        super(tag);
        setInPort(maxXPort, new SbData());
        setInPort(maxYPort, new SbData());
        setInPort(targetXPort, new SbData());
        setInPort(targetYPort, new SbData());
        setInPort(inSqrPort_a, new SbData());
        setInPort(inSqrPort_b, new SbData());
        setInPort(inSqrPort_c, new SbData());
        setInPort(inSqrPort_scov, new SbData());
        setInPort(inMaxScoreSqrPort, new SbData());
        setParamData(ThrIOUParam, 0);
        setOutPort(outIOUCondPort, new SbData());
        setInPort(cordinatePort, new SbData());
        setInPort(const1Port, new SbData());
        setInPort(const0Port, new SbData());
        setInPort(const1e7Port, new SbData());
        setInPort(constminus2Port, new SbData());
        setInPort(const4Port, new SbData());
        setInPort(constminus23Port, new SbData());
        setInPort(constswh8Port, new SbData());
        setInPort(constswh4Port, new SbData());
        setInPort(constswh4_1Port, new SbData());
        setInPort(const7Port, new SbData());
        setInPort(const0x4000Port, new SbData());
        setInPort(constlog2Port, new SbData());
        setInPort(const2Port, new SbData());
        setInPort(constsxy4Port, new SbData());
        setInPort(lutSqrt1Port, new SbData());
        setInPort(lutExpMsbPort, new SbData());
        setInPort(lutExpLsbPort, new SbData());
        setInPort(lutDiv1Port, new SbData());
        setInPort(lutLogPort, new SbData());
        setInPort(iouTempPort, new SbData());
    }

    /**
     * Ctor for initialization
     * @param thrIou IoU threshold
     */
    public ThrIOUValueObbSb(String tag, SbData maxX, SbData   maxY, SbData targetX,
                         SbData targetY, SbData inSqr_a, SbData inMaxScoreSqr, int thrIou,SbData Cordinate,
                         SbData   const1, SbData const0, SbData const1e7,  SbData lutSqrt1, SbData lutExpMsb,
                            SbData lutExpLsb, SbData   lutDiv1, SbData lutLog,  SbData iouTemp, SbData inSqr_b,
                            SbData inSqr_c, double mlBoxes,  SbData constminus2, SbData const4, SbData constminus23,
                            SbData constswh8, SbData constswh4, SbData   const7, SbData const0x4000, SbData constlog2,
                            SbData const2, SbData inSqr_scov, SbData constsxy4, SbData constswh4_1) {
        // Delegates first so every key already exists, then overwrites each placeholder with the
        // supplied data.
        this(tag);
        setInPort(maxXPort, maxX);
        setInPort(maxYPort, maxY);
        setInPort(targetXPort, targetX);
        setInPort(targetYPort, targetY);
        setInPort(inSqrPort_a, inSqr_a);
        setInPort(inSqrPort_b, inSqr_b);
        setInPort(inSqrPort_c, inSqr_c);
        setInPort(inSqrPort_scov, inSqr_scov);
        setInPort(inMaxScoreSqrPort, inMaxScoreSqr);
        // The threshold is kept as an int and mlBoxes as a double, matching the getInt and
        // getDouble reads in toTdBox.
        setParamData(ThrIOUParam, thrIou);
        setParamData(mlBoxesName, mlBoxes);
        setInPort(cordinatePort, Cordinate);
        setInPort(const1Port, const1);
        setInPort(const0Port, const0);
        setInPort(const1e7Port, const1e7);
        setInPort(constminus2Port, constminus2);
        setInPort(const4Port, const4);
        setInPort(constminus23Port, constminus23);
        setInPort(constswh8Port, constswh8);
        setInPort(constswh4Port, constswh4);
        setInPort(constswh4_1Port, constswh4_1);
        setInPort(const7Port, const7);
        setInPort(const0x4000Port, const0x4000);
        setInPort(constlog2Port, constlog2);
        setInPort(const2Port, const2);
        setInPort(constsxy4Port, constsxy4);
        setInPort(lutSqrt1Port, lutSqrt1);
        setInPort(lutExpMsbPort, lutExpMsb);
        setInPort(lutExpLsbPort, lutExpLsb);
        setInPort(lutDiv1Port, lutDiv1);
        setInPort(lutLogPort, lutLog);
        setInPort(iouTempPort, iouTemp);
        // Must run after inSqr_a is set, since calcOutputShape reads its second dimension and its
        // element type.
        calcOutputShape();
    }


    /**
     * Copy CTOR
     *
     * @param a given object
     */
    public ThrIOUValueObbSb(ThrIOUValueObbSb a) {
        // Relies on the superclass copy to carry over ports and parameters; this class has no
        // fields of its own to copy.
        super(a);
    }

    /**
     * @return new instance of this object with the same fields
     */
    @Override
    public ThrIOUValueObbSb copy() {
        return new ThrIOUValueObbSb(this);
    }



    /**
     * set the output SbData info
     * mant shape :  32,(boxes_in+1)/2,1
     * exp shape: 32,1,1
     * data type: the same as inSqrPort_a data type
     */
    @Override
    public void calcOutputShape() {
        // Only inSqr_a drives the output; the other inputs do not affect its shape or type.
        SbData inSbData = (SbData) getPortData(inSqrPort_a);
        // Rounds half of the second dimension up: 7 boxes gives 7/2=3, plus 1 for the odd
        // remainder, so 4; 8 boxes gives exactly 4.
        int dimIdx1Val = inSbData.getDimSizes(1) / 2;
        if (inSbData.getDimSizes(1) % 2 != 0) {
            dimIdx1Val += 1; // ceil
        }
        // Mantissa shape is 32, that halved count, 1, placed by the mHWM index list.
        Shape mantOut = Shape.setByIndexList(Layouts.mHWM.asList(), 32, dimIdx1Val, 1);
        // Exponent shape is fixed at 32,1,1 whatever the input size.
        Shape expOut = Shape.setByIndexList(Layouts.mHWM.asList(), 32, 1, 1);
        // Element type is copied from inSqr_a so the mask has that input's type.
        SbData outSbData = new SbData(mantOut, expOut, inSbData.getType());
        setOutPort(outIOUCondPort, outSbData);
    }


    /**
     * @return the translated Tdb box of the block after converting
     */
    @Override
    public ThrIOUValueObbTdb toTdBox() {

        // Arguments are positional and most share one type, so their order must match the
        // ThrIOUValueObbTdb constructor exactly; it differs from the declaration order here
        // (inSqr_b and inSqr_c come after iouTemp, mlBoxes sits before constminus2, inSqr_scov
        // near the end), and a swap would still compile.
        ThrIOUValueObbTdb tdbox = new ThrIOUValueObbTdb(getTag(),
                new EtensorDescriptor(getPortData(maxXPort)),
                new EtensorDescriptor(getPortData(maxYPort)),
                new EtensorDescriptor(getPortData(targetXPort)),
                new EtensorDescriptor(getPortData(targetYPort)),
                new EtensorDescriptor(getPortData(inSqrPort_a)),
                new EtensorDescriptor(getPortData(inMaxScoreSqrPort)),
                new EtensorDescriptor(getPortData(outIOUCondPort)),
                getParamData(ThrIOUParam).getInt(),
                new EtensorDescriptor(getPortData(cordinatePort)),
                new EtensorDescriptor(getPortData(const1Port)),
                new EtensorDescriptor(getPortData(const0Port)),
                new EtensorDescriptor(getPortData(const1e7Port)),
                new EtensorDescriptor(getPortData(lutSqrt1Port)),
                new EtensorDescriptor(getPortData(lutExpMsbPort)),
                new EtensorDescriptor(getPortData(lutExpLsbPort)),
                new EtensorDescriptor(getPortData(lutDiv1Port)),
                new EtensorDescriptor(getPortData(lutLogPort)),
                new EtensorDescriptor(getPortData(iouTempPort)),
                new EtensorDescriptor(getPortData(inSqrPort_b)),
                new EtensorDescriptor(getPortData(inSqrPort_c)),
                getParamData(mlBoxesName).getDouble(),
                new EtensorDescriptor(getPortData(constminus2Port)),
                new EtensorDescriptor(getPortData(const4Port)),
                new EtensorDescriptor(getPortData(constminus23Port)),
                new EtensorDescriptor(getPortData(constswh8Port)),
                new EtensorDescriptor(getPortData(constswh4Port)),
                new EtensorDescriptor(getPortData(const7Port)),
                new EtensorDescriptor(getPortData(const0x4000Port)),
                new EtensorDescriptor(getPortData(constlog2Port)),
                new EtensorDescriptor(getPortData(const2Port)),
                new EtensorDescriptor(getPortData(inSqrPort_scov)),
                new EtensorDescriptor(getPortData(constsxy4Port)),
                new EtensorDescriptor(getPortData(constswh4_1Port))
                );
                return tdbox;
    }
}
