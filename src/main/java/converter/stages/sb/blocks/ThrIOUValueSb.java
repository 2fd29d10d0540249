package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ThrIOUValueTdb;

import services.math.general.Layouts;

/**
 * Checks the IoU of the boxes against the ThrIOU threshold and outputs a condition mask.
 */
public class ThrIOUValueSb extends ShapeBox {
    public static String heightIntersPort = "heightInters";
    public static String lengthIntersPort = "lengthInters";
    public static String inSqrPort = "inSqr";
    public static String ThrIOUParam = "ThrIOU";
    public static String inMaxScoreSqrPort = "inMaxScoreSqr" ;
    public static String outIOUCondPort = "outIOUCond";

    /**
     * CTOR from tag
     *
     * @param tag given tag
     */
    public ThrIOUValueSb(String tag) {
        // Registers the ports with empty SbData and ThrIOU as 0. No output shape is computed until
        // real inputs are set.
        super(tag);
        setInPort(heightIntersPort, new SbData());
        setInPort(lengthIntersPort, new SbData());
        setInPort(inSqrPort, new SbData());
        setInPort(inMaxScoreSqrPort, new SbData());
        setParamData(ThrIOUParam, 0);
        setOutPort(outIOUCondPort, new SbData());
    }

    /**
     * Ctor for initialization
     * @param inSqr - input Sqr
     * @param thrIou IoU threshold
     */
    public ThrIOUValueSb(String tag, SbData heightInters, SbData lengthInters, SbData inSqr, SbData inMaxScoreSqr, int thrIou) {
        this(tag);
        setInPort(heightIntersPort, heightInters);
        setInPort(lengthIntersPort, lengthInters);
        setInPort(inSqrPort, inSqr);
        setInPort(inMaxScoreSqrPort, inMaxScoreSqr);
        setParamData(ThrIOUParam, thrIou);
        // Must run last, because it reads inSqr.
        calcOutputShape();
    }


    /**
     * Copy CTOR
     *
     * @param a given object
     */
    public ThrIOUValueSb(ThrIOUValueSb a) {
        super(a);
    }

    /**
     * @return new instance of this object with the same fields
     */
    @Override
    public ThrIOUValueSb copy() {
        return new ThrIOUValueSb(this);
    }



    /**
     * set the output SbData info
     * mant shape :  32,(boxes_in+1)/2,1
     * exp shape: 32,1,1
     * data type: the same as inSqrPort data type
     */
    @Override
    public void calcOutputShape() {
        SbData inSbData = (SbData) getPortData(inSqrPort);
        // Rounds half of dimension 1 up. For example, 5 gives 2 + 1 = 3.
        int dimIdx1Val = inSbData.getDimSizes(1) / 2;
        if (inSbData.getDimSizes(1) % 2 != 0) {
            dimIdx1Val += 1; // ceil
        }
        Shape mantOut = Shape.setByIndexList(Layouts.mHWM.asList(), 32, dimIdx1Val, 1);
        Shape expOut = Shape.setByIndexList(Layouts.mHWM.asList(), 32, 1, 1);
        SbData outSbData = new SbData(mantOut, expOut, inSbData.getType());
        setOutPort(outIOUCondPort, outSbData);
    }


    /**
     * @return the translated Tdb box of the block after converting
     */
    @Override
    public ThrIOUValueTdb toTdBox() {

        // The order is positional and must match ThrIOUValueTdb. The output descriptor sits
        // between the inputs and the integer threshold.
        ThrIOUValueTdb tdbox = new ThrIOUValueTdb(getTag(),
                new EtensorDescriptor(getPortData(heightIntersPort)),
                new EtensorDescriptor(getPortData(lengthIntersPort)),
                new EtensorDescriptor(getPortData(inSqrPort)),
                new EtensorDescriptor(getPortData(inMaxScoreSqrPort)),
                new EtensorDescriptor(getPortData(outIOUCondPort)),
                getParamData(ThrIOUParam).getInt());

        return tdbox;
    }
}
