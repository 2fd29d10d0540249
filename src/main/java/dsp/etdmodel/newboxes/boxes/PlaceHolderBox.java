/*
 * Describes a box whose output descriptor is its input's. The hard flag defaults to false and is
 * sent to PlaceHolderTdb, and isRealEngine reports false. calcInDesc shares the output's
 * quantization info back to the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.PlaceHolderTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Pass-through box: the output equals the input. A hard placeholder stays in the graph.
 */
public class PlaceHolderBox extends DBox1In1Out {
    public static String inPort = "in";
    public static String outPort = "out";
    public static String hard = "hard";

    public PlaceHolderBox(String tag) {
        super(tag, inPort, outPort);
        // None of the shown constructors changes this default.
        setParamData(hard, false);
    }

    public PlaceHolderBox(String tag, DTensorDesc in) {
        this(tag);
        setInPort(inPort, in);
        calcOutDesc();
    }

    public PlaceHolderBox(PlaceHolderBox source) {
        super(source);
    }

    public boolean isHard() {
        return getParamData(hard).getBoolean();
    }

    @Override
    public PlaceHolderBox copy() {
        return new PlaceHolderBox(this);
    }

    @Override
    public boolean isRealEngine() {
        // Reports that this box is not a real engine.
        return false;
    }

    @Override
    public void calcOutDesc() {
        // The output port is set to the input's descriptor; nothing is reshaped or checked.
        setOutPort(outPort, getInPort());
    }

    @Override
    public void calcInDesc() {
        // Copies quantization info back so that input and output agree.
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public PlaceHolderTdb toTdbox() {
        // Only the input descriptor and the hard flag are passed.
        return new PlaceHolderTdb(getTag(), etensorDesc(inPort), isHard());
    }
}
