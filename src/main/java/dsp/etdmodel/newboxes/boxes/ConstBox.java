package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * A constant tensor: only an out port. A const is static, not dynamic.
 */
public class ConstBox extends DBox {
    public static String outPort = "out";

    /**
     * The data stay with the const info, which the static data are written from.
     */
    public ConstBox(String tag, DTensorDesc out, int[] data) {
        super(tag);
        setOutPort(outPort, out);
        setDynamicSbFlag(false);
    }

    public ConstBox(ConstBox source) {
        super(source);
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
