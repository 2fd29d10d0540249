package dsp.etdmodel.newboxes.api;

import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * A box with one in port and one out port.
 */
public class DBox1In1Out extends DBox {
    protected String inPortName = "input";
    protected String outPortName = "output";

    public DBox1In1Out(String tag) {
        super(tag);
    }

    /**
     * Creates the two ports, named as given, with empty descriptors.
     */
    protected DBox1In1Out(String tag, String inPortName, String outPortName) {
        super(tag);
        this.inPortName = inPortName;
        this.outPortName = outPortName;
        setInPort(inPortName, new DTensorDesc());
        setOutPort(outPortName, new DTensorDesc());
    }

    public DBox1In1Out(DBox1In1Out source) {
        super(source);
        inPortName = source.inPortName;
        outPortName = source.outPortName;
    }

    public String getInPortName() {
        return inPortName;
    }

    public String getOutPortName() {
        return outPortName;
    }

    public DTensorDesc getInPort() {
        return getPortData(inPortName);
    }

    public DTensorDesc getOutPort() {
        return getPortData(outPortName);
    }

    /**
     * The output takes the input's shape and logic info, and its quantization when keepQinfo.
     */
    protected DTensorDesc calcSameOutDesc(boolean keepQinfo) {
        return calcSameOutDesc(inPortName, outPortName, keepQinfo);
    }
}
