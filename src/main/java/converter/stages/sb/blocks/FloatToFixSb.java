/*
 * Shape box for a float-to-fixed conversion. The output copies the input's mantissa shape,
 * exponent shape and type, while a shift tensor and the integer expS parameter are passed only to
 * the FloatToFixTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.FloatToFixTdb;

public class FloatToFixSb extends ShapeBox {

    public static String inPort = "in";
    public static String shiftPort = "shift";
    public static String outPort = "out";
    public static String expS = "expS";

    /**
     * expS defaults to 0, so a value is stored before anything else sets one.
     */
    public FloatToFixSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setInPort(shiftPort, new SbData());
        setOutPort(outPort, new SbData());
        setExpS(0);
    }

    public FloatToFixSb(String tag, SbData in, SbData shift) {
        this(tag);
        this.setInPort(inPort, in);
        this.setInPort(shiftPort, shift);
        this.setExpS(0);

        this.calcOutputShape();
    }

    /**
     * expS is set after the output shape is computed, which is harmless because the shape does not
     * depend on it.
     */
    public FloatToFixSb(String tag, SbData in, SbData shift, Integer expS) {
        this(tag, in, shift);
        this.setExpS(expS);
    }

    public FloatToFixSb(FloatToFixSb a) {
        super(a);
    }

    @Override
    public FloatToFixSb copy() {
        return new FloatToFixSb(this);
    }

    @Override
    public void calcOutputShape() {

        // Only the data input shapes the output; the shift port is not read here.
        SbData inSbData = (SbData) this.getPortData(inPort);

        Shape mantOutShape = inSbData.getMant();
        Shape expOutShape = inSbData.getExp();

        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        this.setOutPort(outPort, outSbData);
    }

    @Override
    public FloatToFixTdb toTdBox() {

        // Also passes the memory-constraint index held by the base box.
        FloatToFixTdb tdbox = new FloatToFixTdb(getTag(),
                    new EtensorDescriptor((SbData) this.getPortData(inPort)),
                    new EtensorDescriptor((SbData) this.getPortData(shiftPort)),
                    new EtensorDescriptor((SbData) this.getPortData(outPort)),
                    this.getExpS(),
                    this.getMemConstraintsIdx());

        return tdbox;
    }

    public void setExpS(Integer value) {
        this.setParamData(expS, value);
    }

    public Integer getExpS() {
        return this.getParamData(expS).getInt();
    }
}
