/*
 * Describes mirror padding of one dim, dimIdx, by prePad before and postPad after. The full
 * constructor stores the pads and an inPlace flag and then derives the output. calcOutDesc grows
 * only that dim and adapts the input's logic info to it. calcInDesc shares the output's
 * quantization info back to the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirror padding of dim dimIdx by prePad and postPad elements. It is later replaced by copies.
 */
public class MirrorPadBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";

    /**
     * Sets only the ports; the parameters stay unset, and the full constructor builds on this one.
     */
    public MirrorPadBox(String tag) {
        super(tag, inPort, outPort);
    }

    public MirrorPadBox(String tag, int dimIdx, int prePad, int postPad, boolean inPlace, DTensorDesc in) {
        this(tag);
        setParamData("dimIdx", new Param(dimIdx));
        setParamData("prePad", new Param(prePad));
        setParamData("postPad", new Param(postPad));
        setParamData("inPlace", new Param(inPlace));
        setInPort(inPort, in);
        // Runs after the parameters and input are set, because calcOutDesc reads both.
        calcOutDesc();
    }

    public MirrorPadBox(MirrorPadBox source) {
        super(source);
    }

    @Override
    public MirrorPadBox copy() {
        return new MirrorPadBox(this);
    }

    public int getDimIdx() {
        return getParamData("dimIdx").getInt();
    }

    public int getPrePad() {
        return getParamData("prePad").getInt();
    }

    public int getPostPad() {
        return getParamData("postPad").getInt();
    }

    public boolean getInPlace() {
        return getParamData("inPlace").getBoolean();
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        List<Integer> outShape = new ArrayList<>(in.getShape());
        // Example: dimIdx 2, input [8, 8, 16], prePad 1, postPad 2 gives [8, 8, 19].
        outShape.set(getDimIdx(), outShape.get(getDimIdx()) + getPrePad() + getPostPad());
        setOutDesc(outPort, outShape, resizedLogicInfo(in.getLogicInfo(), outShape), in);
    }

    @Override
    public void calcInDesc() {
        // Padding copies values, so the input reuses the output's quantization info.
        shareQinfoBack(getInPort(), getOutPort());
    }
}
