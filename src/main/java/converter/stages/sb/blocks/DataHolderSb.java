/*
 * Holds a single tensor as a box with an input port, no output port and no shape computation. The
 * tensor is described either by a descriptor kept in a public field or by the data on its in port,
 * and toTdBox prefers the descriptor when one is set.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.DataHolderTdb;

public class DataHolderSb extends ShapeBox {

    public static String inPort = "in";
    public EtensorDescriptor descriptor;

    public DataHolderSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
    }

    public DataHolderSb(String tag, SbData in) {
        this(tag);
        setInPort(inPort, in);
    }

    /**
     * Keeps the descriptor and builds port data from its mant and exp scalar shapes and its type.
     */
    public DataHolderSb(String tag, EtensorDescriptor descriptor) {
        this(tag);
        this.setDescriptor(descriptor);
        Shape mantShape = descriptor.getMant().getScalarShape();
        Shape expShape = descriptor.getExp().getScalarShape();
        SbData sbData = new SbData(mantShape, expShape, descriptor.getType());
        setInPort(inPort, sbData);
    }

    public DataHolderSb(DataHolderSb holderSb) {
        super(holderSb);
        // Assigns the source's descriptor object itself rather than a copy of it.
        this.setDescriptor(holderSb.getDescriptor());
    }

    @Override
    public DataHolderTdb toTdBox() {
        // Without a descriptor, one is built from the current in-port data.
        if(descriptor != null) {
            return new DataHolderTdb(this.getTag(), descriptor);
        }
        DataHolderTdb tdbox = new DataHolderTdb(this.getTag(), new EtensorDescriptor((SbData) this.getPortData(inPort)));
        return tdbox;
    }

    @SuppressWarnings("CheckResult")
    @Override
    public DataHolderSb copy() {
        return new DataHolderSb(this);
    }

    @Override
    public void calcOutputShape() {
        // not necessary
    }

    public EtensorDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(EtensorDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
