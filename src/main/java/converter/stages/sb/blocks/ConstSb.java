/*
 * Represents a fixed tensor with one output port and no inputs, marked as not dynamic. The output
 * port is filled either from an SbData passed in or from an EtensorDescriptor's scalar mantissa
 * and exponent shapes. toTdBox passes the descriptor on unchanged when one is held; otherwise it
 * rebuilds a descriptor from the output port and assigns memory banks before building the box.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConstTdb;

public class ConstSb extends ShapeBox {

    public static String outPort = "out";
    public EtensorDescriptor descriptor;
    public ConstSb(String tag) {
        super(tag);
        this.setOutPort(outPort, new SbData());
        setDynamicSbFlag(false);
    }

    public ConstSb(String tag, SbData out) {
        this(tag);
        this.setOutPort(outPort, out);
    }

    /**
     * The output port takes the descriptor's mantissa and exponent scalar shapes together with its
     * tensor type.
     */
    public ConstSb(String tag, EtensorDescriptor descriptor) {
        super(tag);
        this.setDescriptor(descriptor);
        Shape mantShape = descriptor.getMant().getScalarShape();
        Shape expShape = descriptor.getExp().getScalarShape();
        SbData sbData = new SbData(mantShape, expShape, descriptor.getType());
        this.setOutPort(outPort, sbData);
        setDynamicSbFlag(false);
    }

    /**
     * Copies the output port data and shares the same descriptor reference with the source.
     */
    public ConstSb(ConstSb other) {
        super(other);
        this.setOutPort(outPort, (SbData) other.getPortData(outPort));
        descriptor = other.getDescriptor();
    }
    public EtensorDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(EtensorDescriptor descriptor) {
        this.descriptor = descriptor;
        // The descriptor must not be null here, because its toString result is also recorded in
        // the parameter store.
        super.setParamData("descriptor", new Param(descriptor.toString()));
    }


    @Override
    public ConstTdb toTdBox() {
        if(descriptor != null){
            return new ConstTdb(getTag(), descriptor);
        }
        SbData sbData = (SbData)this.getPortData(outPort);
        EtensorDescriptor etd = new EtensorDescriptor(sbData);
        // reset memBankName for ConstTdb
        etd.getMant().setMemBankName(MemBankNames.L2);
        EtensorType type = sbData.getType();
        if (type == EtensorType.FLP_MEMORY) {
            etd.getExp().setMemBankName(MemBankNames.L2);
        } else if (type == EtensorType.FLP_VIRTUAL) {
            etd.getExp().setMemBankName(MemBankNames.VIRTUAL);
        } else {
            etd.getExp().setMemBankName(MemBankNames.NONE);
        }
        ConstTdb tdbox = new ConstTdb(getTag(), new EtensorDescriptor(etd));
        return tdbox;
    }

    @Override
    public ConstSb copy() {
        return new ConstSb(this);
    }

    /**
     * Nothing to recompute, since every constructor fills the output port directly.
     */
    @Override
    public void calcOutputShape() {
        // DO nothing - the output shape always the same as parameters
    }

}
