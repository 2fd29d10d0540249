package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Exit box of the graph, with only an in port whose descriptor is given.
 */
public class EndBox extends DBox {
    public static String inPort = "in";

    public EndBox(String tag) {
        super(tag);
        setInPort(inPort, new DTensorDesc());
    }

    public EndBox(String tag, DTensorDesc in) {
        this(tag);
        setInPort(inPort, in);
    }

    public EndBox(EndBox source) {
        super(source);
    }

    @Override
    public EndBox copy() {
        return new EndBox(this);
    }

    @Override
    public EndTdb toTdbox() {
        return new EndTdb(getTag(), etensorDesc(inPort));
    }
}
