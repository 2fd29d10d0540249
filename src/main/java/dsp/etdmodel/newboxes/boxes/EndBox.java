package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Exit box of the graph, with only an in port that holds a copy of the given descriptor: the box
 * that feeds it takes its port from the end box.
 */
public class EndBox extends DBox {
    public static String inPort = "in";

    public EndBox(String tag) {
        super(tag);
        setInPort(inPort, new DTensorDesc());
    }

    public EndBox(String tag, DTensorDesc in) {
        this(tag);
        setInPort(inPort, new DTensorDesc(in));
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
