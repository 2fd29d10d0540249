package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Converts the input from the ISP format ispMode; a scratch buffer of the input's size goes with
 * it. The output descriptor is the FLN's.
 */
public class IspFormatBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String scratchPort = "scratch";

    public IspFormatBox(String tag, String ispMode, DTensorDesc in) {
        super(tag, inPort, outPort);
        setParamData("ispMode", new Param(ispMode));
        setInPort(inPort, in);
        setOutPort(scratchPort, new DTensorDesc());
        calcOutDesc();
    }

    public IspFormatBox(IspFormatBox source) {
        super(source);
    }

    @Override
    public IspFormatBox copy() {
        return new IspFormatBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        setOutDesc(scratchPort, in.getShape(), new DLogicInfo(in.getLogicInfo()), in);
        if (isUnset(getOutPort())) {
            calcSameOutDesc(false);
        }
    }
}
