package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Entry box of the graph, with only an out port that holds a copy of the given descriptor: the
 * boxes that it feeds take their ports from the start box.
 */
public class StartBox extends DBox {
    public static String outPort = "out";

    public StartBox(String tag, DTensorDesc out) {
        super(tag);
        setOutPort(outPort, new DTensorDesc(out));
    }

    public StartBox(StartBox source) {
        super(source);
    }

    @Override
    public StartBox copy() {
        return new StartBox(this);
    }

    @Override
    public StartTdb toTdbox() {
        return new StartTdb(getTag(), etensorDesc(outPort));
    }
}
