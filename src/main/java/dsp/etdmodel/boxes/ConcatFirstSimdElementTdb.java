package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

/**
 * Concatenates the first lane of each vector of its input.
 */
public class ConcatFirstSimdElementTdb extends TdBox {
    public static String inPort = "input";
    public static String outPort = "output";

    public ConcatFirstSimdElementTdb(String tag, EtensorDescriptor in, EtensorDescriptor out) {
        super(tag);
        setInPort(inPort, in);
        setOutPort(outPort, out);
        memConstraint = false;
    }
}
