/*
 * Shape box for an element-duplication step whose output has the input's shape. It records three
 * broadcast settings as parameters and hands them, together with the port descriptors, to a
 * DuplicateElementTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.DuplicateElementTdb;

public class DuplicateElementSb extends ShapeBox {

    public static String inPort = "in";
    public static String outPort = "out";
    public static String numOfElementsInSimd = "numOfElementsInSimd";
    public static String simdIndex = "simdIndex";
    public static String simdBroadcastIndicator = "simdBroadcastIndicator";
    public static String simdBroadcastInputUnsigned = "simdBroadcastInputUnsigned";
    public static String vectorExponentIndicator = "vectorExponentIndicator";

    public DuplicateElementSb(String tag) {
        super(tag);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
    }

    /**
     * Stores the broadcast indicator, the unsigned-input flag and the vector exponent indicator,
     * then computes the output, so that toTdBox can read all three back with getInt and
     * getBoolean.
     */
    public DuplicateElementSb(String tag, SbData in, int simdBroadcastIndicator,
            boolean simdBroadcastInputUnsigned, int vectorExponentIndicator) {

        this(tag);
        this.setInPort(inPort, in);
        this.setParamData(DuplicateElementSb.simdBroadcastIndicator, simdBroadcastIndicator);
        this.setParamData(DuplicateElementSb.simdBroadcastInputUnsigned, simdBroadcastInputUnsigned);
        this.setParamData(DuplicateElementSb.vectorExponentIndicator, vectorExponentIndicator);
        this.calcOutputShape();
    }

    public DuplicateElementSb(DuplicateElementSb a) {
        super(a);
    }

    @Override
    public DuplicateElementSb copy() {
        return new DuplicateElementSb(this);
    }

    @Override
    public void calcOutputShape() {

        // No reshaping is done: the input port's data goes to the output port as is, so mantissa,
        // exponent and type all match the input.
        SbData inSbData = (SbData) this.getPortData(inPort);

        this.setOutPort(outPort, inSbData);
    }

    @Override
    public DuplicateElementTdb toTdBox() {
        // Both descriptors are built new from the current port data on every call.
        DuplicateElementTdb tdbox = new DuplicateElementTdb(this.getTag(),
                new EtensorDescriptor((SbData) this.getPortData(inPort)),
                new EtensorDescriptor((SbData) this.getPortData(outPort)),
                this.getParamData(simdBroadcastIndicator).getInt(),
                this.getParamData(simdBroadcastInputUnsigned).getBoolean(),
                this.getParamData(vectorExponentIndicator).getInt());
        return tdbox;
    }
}
