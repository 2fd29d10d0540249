/*
 * Terminal box with one input port and no output. It becomes an EndTdb, built from a stored
 * EtensorDescriptor when there is one and otherwise from its input data.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.EndTdb;

public class EndSb extends ShapeBox{
    public static String inPort = "in";

    public EtensorDescriptor descriptor;

    public EndSb(String tag) {
        super(tag);
        setInPort(inPort,new SbData());
    }

    public EndSb(String tag,SbData in) {
        this(tag);
        setInPort(inPort,in);
    }

    /**
     * Keeps the descriptor and also derives the input port data from the scalar shapes of its
     * mantissa and exponent, using the descriptor's type.
     */
    public EndSb(String tag, EtensorDescriptor descriptor) {
        this(tag);
        this.setDescriptor(descriptor);

        Shape mantShape = descriptor.getMant().getScalarShape();
        Shape expShape = descriptor.getExp().getScalarShape();
        SbData sbData = new SbData(mantShape, expShape, descriptor.getType());
        setInPort(inPort,sbData);
    }

    public EndSb (EndSb a) {
        super(a);
        this.setDescriptor(a.getDescriptor());
    }

    @Override
    public EndTdb toTdBox() {

        // A stored descriptor takes precedence; a descriptor is built from the input port only
        // when none is stored.
        if (descriptor != null) {
            return new EndTdb(this.getTag(), descriptor);
        }

        EndTdb tdbox = new EndTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(inPort)));
        return tdbox;
    }

    @Override
    public EndSb copy() {
        return new EndSb((EndSb)this);
    }

    @Override
    public void calcOutputShape() {
    }

    public EtensorDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(EtensorDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
