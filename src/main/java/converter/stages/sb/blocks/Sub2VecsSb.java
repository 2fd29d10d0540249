/*
 * Describes a block that subtracts two vectors, with ports in0, in1 and out and two integer shift
 * params. The output takes its mantissa shape, exponent shape and type from in0 alone. toTdBox
 * passes both shifts, the three port descriptors and the memory constraints index to a
 * Sub2VecsTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.Sub2VecsTdb;

public class Sub2VecsSb extends ShapeBox {
    static public String shift0 = "shift0";
    static public String shift1 = "shift1";
    static public String inPort0 = "in0";
    static public String inPort1 = "in1";
    static public String outPort = "out";

    public Sub2VecsSb(String tag) {
        super(tag);
        setInPort(inPort0, new SbData());
        setInPort(inPort1, new SbData());
        this.setOutPort(outPort, new SbData());
    }

    public Sub2VecsSb(String tag, int shift0, int shift1, SbData in0, SbData in1) {
        this(tag);
        // The shifts are kept only in the param map, under the names held by shift0 and shift1,
        // and toTdBox reads them back from there.
        setParamData(Sub2VecsSb.shift0, shift0);
        setParamData(Sub2VecsSb.shift1, shift1);
        setInPort(inPort0, in0);
        setInPort(inPort1, in1);
        calcOutputShape();
    }

    public Sub2VecsSb(Sub2VecsSb other) {
        super(other);
    }

    @Override
    public Sub2VecsSb copy() {
        return new Sub2VecsSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData = (SbData) getPortData(inPort0);
        // The shape of in1 plays no part in the output.
        Shape mantOutShape = inSbData.getMant();
        Shape expOutShape = inSbData.getExp();
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
        this.setOutPort(outPort, outSbData);
    }

    @Override
    public Sub2VecsTdb toTdBox() {
        Sub2VecsTdb tdbox = new Sub2VecsTdb(getTag(), this.getParamData(shift0).getInt(), this.getParamData(shift1).getInt(),
                        new EtensorDescriptor((SbData)getPortData(inPort0)),
                        new EtensorDescriptor((SbData)getPortData(inPort1)),
                        new EtensorDescriptor((SbData)getPortData(outPort)), this.getMemConstraintsIdx());
        return tdbox;
    }
}
