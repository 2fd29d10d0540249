package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * A constant tensor: only an out port, and the mantissa data. A const is static, not dynamic.
 */
public class ConstBox extends DBox {
    public static String outPort = "out";

    private transient int[] data;

    public ConstBox(String tag) {
        super(tag);
        setOutPort(outPort, new DTensorDesc());
        setDynamicSbFlag(false);
    }

    public ConstBox(String tag, DTensorDesc out, int[] data) {
        this(tag);
        setOutPort(outPort, out);
        this.data = data;
    }

    public ConstBox(ConstBox source) {
        super(source);
        data = source.data;
    }

    public int[] getData() {
        return data;
    }

    @Override
    public ConstBox copy() {
        return new ConstBox(this);
    }

    @Override
    public ConstTdb toTdbox() {
        return new ConstTdb(getTag(), etensorDesc(outPort));
    }
}
