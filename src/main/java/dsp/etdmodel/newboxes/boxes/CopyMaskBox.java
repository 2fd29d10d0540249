/*
 * Describes a masked copy whose params are the mask and the writeOut2In flag, with the process
 * index kept on the box. The output is derived with calcSameOutDesc, so it follows the input. When
 * writeOut2In is set, isOutAffectIn reports it and calcInDesc makes the input a view over the
 * output's memory. toTdbox hands the mask, flag, process index and memory constraint index to the
 * Tdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.CopyMaskTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Copy that clears the lanes of a mask; the output has the input's shape.
 */
public class CopyMaskBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String writeOut2In = "writeOut2In";

    public CopyMaskBox(String tag, DTensorDesc in, int mask, boolean writeOut2In, int processIdx) {
        super(tag, inPort, outPort);
        // The mask is stored as the int param maskVal and read back by getMask.
        setParamData("maskVal", new Param(mask));
        setParamData(CopyMaskBox.writeOut2In, new Param(writeOut2In));
        setProcessIdx(processIdx);
        setInPort(inPort, in);
        calcOutDesc();
    }

    /**
     * The out port holds the given output descriptor.
     */
    public CopyMaskBox(String tag, DTensorDesc in, DTensorDesc out, int mask, boolean writeOut2In, int processIdx) {
        // The full constructor runs first and computes an output; the given descriptor then
        // replaces the out port, and calcOutDesc runs again with it in place.
        this(tag, in, mask, writeOut2In, processIdx);
        setOutPort(outPort, out);
        calcOutDesc();
    }

    public CopyMaskBox(CopyMaskBox source) {
        super(source);
    }

    @Override
    public CopyMaskBox copy() {
        return new CopyMaskBox(this);
    }

    private int getMask() {
        return getParamData("maskVal").getInt();
    }

    private boolean getWriteOut2In() {
        return getParamData(writeOut2In).getBoolean();
    }

    @Override
    public void calcOutDesc() {
        calcSameOutDesc(true);
    }

    /**
     * With writeOut2In the output is written over the input: both are one buffer.
     */
    @Override
    public boolean isOutAffectIn() {
        return getWriteOut2In();
    }

    @Override
    public void calcInDesc() {
        // The quantization info is shared back before the memory view is set, for both modes.
        shareQinfoBack(getInPort(), getOutPort());
        if (getWriteOut2In()) {
            // The input becomes a view of the output's memory with the output's memory increment
            // and an offset of 0.
            setViewInMemInfo(getInPort(), getOutPort(), getOutPort().getMemInfo().getMemInc(), 0);
        }
    }

    @Override
    public CopyMaskTdb toTdbox() {
        return new CopyMaskTdb(getTag(), getMask(), etensorDesc(inPort), etensorDesc(outPort), getWriteOut2In(),
                getProcessIdx(), getMemConstraintsIdx());
    }
}
