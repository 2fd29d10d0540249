/*
 * Marks the start of a graph: a block with one output and no input. Its output data is supplied
 * from outside rather than computed, which is why calcOutputShape does nothing. When converted to
 * a StartTdb, it uses the stored descriptor if one exists and otherwise builds one from the output
 * port data.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.StartTdb;

public class StartSb extends ShapeBox {
    static public String outPort = "out";
    /**
     * This field is null unless it is set by the descriptor constructor, the copy constructor or
     * setDescriptor; toTdBox branches on it.
     */
    public EtensorDescriptor descriptor;

    public StartSb(String tag) {
        super(tag);
        this.setOutPort(outPort, new SbData());
    }

    public StartSb(String tag, SbData out) {
        this(tag);
        this.setOutPort(outPort, out);
    }

    public StartSb(String tag, EtensorDescriptor descriptor) {
        this(tag);
        this.setDescriptor(descriptor);
        // The output shapes come from the scalar shapes of the descriptor's mantissa and exponent
        // parts.
        Shape mantShape = descriptor.getMant().getScalarShape();
        Shape expShape = descriptor.getExp().getScalarShape();
        SbData sbData = new SbData(mantShape, expShape, descriptor.getType());
        this.setOutPort(outPort, sbData);
    }

    public StartSb(StartSb other) {
        super(other);
        this.setOutPort(outPort, (SbData)other.getPortData(outPort));
        this.setDescriptor(other.getDescriptor());
    }

    public void setDescriptor(EtensorDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public EtensorDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public StartTdb toTdBox() {
        if (this.descriptor != null) {
            return new StartTdb(getTag(), this.descriptor);
        } else {
            SbData sbData = (SbData)this.getPortData(outPort);
            EtensorDescriptor etd = new EtensorDescriptor(sbData);
            // Without a descriptor, the mantissa is placed in L2 and the exponent's bank depends
            // on the type: FLP_MEMORY goes to L2, FLP_VIRTUAL goes to VIRTUAL, and any other type
            // goes to NONE.
            etd.getMant().setMemBankName(MemBankNames.L2);
            
            EtensorType type = sbData.getType();
            if (type == EtensorType.FLP_MEMORY) {
                etd.getExp().setMemBankName(MemBankNames.L2);
            } else if (type == EtensorType.FLP_VIRTUAL) {
                etd.getExp().setMemBankName(MemBankNames.VIRTUAL);
            } else {
                etd.getExp().setMemBankName(MemBankNames.NONE);
            }

            StartTdb tdbox = new StartTdb(getTag(), new EtensorDescriptor(etd));
            return tdbox;
        }
    }

    @Override
    public StartSb copy() {
        return new StartSb(this);
    }

    @Override
    public void calcOutputShape() {
    }
}
