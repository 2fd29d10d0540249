package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.DataHolderTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Holds one tensor (a scratch or a table written by the box before it) on a single in port.
 */
public class DataHolderBox extends DBox {
    public static String inPort = "in";

    public DataHolderBox(String tag, DTensorDesc in) {
        super(tag);
        setInPort(inPort, in);
    }

    public DataHolderBox(DataHolderBox source) {
        super(source);
    }

    @Override
    public DataHolderBox copy() {
        return new DataHolderBox(this);
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    @Override
    public DataHolderTdb toTdbox() {
        return new DataHolderTdb(getTag(), etensorDesc(inPort));
    }
}
