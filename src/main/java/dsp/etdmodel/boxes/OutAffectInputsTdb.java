package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * A box whose inputs are placed inside its output buffer: the output is allocated, and calcInputs
 * derives from it where each input lies. The banks are taken from the producers.
 */
public class OutAffectInputsTdb extends TdBox {
    public static String outPort = "output";

    public OutAffectInputsTdb(String tag) {
        super(tag);
        memConstraint = false;
    }

    public String getInPortName(int idx) {
        return "input" + idx;
    }

    @Override
    public boolean isOutputAffectInputs() {
        return true;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }
}
