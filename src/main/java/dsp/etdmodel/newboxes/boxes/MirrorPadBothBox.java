/*
 * Describes mirror padding of the first two dims. The four pad sizes and an inPlace flag are
 * stored as parameters. calcOutDesc grows dim 0 by prePadH + postPadH and dim 1 by prePadW +
 * postPadW, and calcInDesc passes the output's quantization info back to the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mirror padding of both H (dim 0) and W (dim 1).
 */
public class MirrorPadBothBox extends SizeConstrainBox {

    public MirrorPadBothBox(String tag, int prePadH, int postPadH, int prePadW, int postPadW, boolean inPlace, DTensorDesc in) {
        // One generic input and one output; the input is given here, not through setInPort.
        super(tag, 1, 1, Arrays.asList(in), MultiInputsType.GENERIC, false);
        setParamData("prePadH", new Param(prePadH));
        setParamData("postPadH", new Param(postPadH));
        setParamData("prePadW", new Param(prePadW));
        setParamData("postPadW", new Param(postPadW));
        setParamData("inPlace", new Param(inPlace));
        // Must follow the setParamData calls, since calcOutDesc reads the pads through the
        // getters.
        calcOutDesc();
    }

    public MirrorPadBothBox(MirrorPadBothBox other) {
        super(other);
    }

    @Override
    public MirrorPadBothBox copy() {
        return new MirrorPadBothBox(this);
    }

    public int getPrePadH() {
        return getParamData("prePadH").getInt();
    }

    public int getPostPadH() {
        return getParamData("postPadH").getInt();
    }

    public int getPrePadW() {
        return getParamData("prePadW").getInt();
    }

    public int getPostPadW() {
        return getParamData("postPadW").getInt();
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPortData(0);
        if (isUnset(in)) {
            return;
        }
        List<Integer> outShape = new ArrayList<>(in.getShape());
        // Example: [10, 20, 3] with pads H 1/2 and W 3/4 gives [13, 27, 3]. The input needs at
        // least two dims.
        outShape.set(0, outShape.get(0) + getPrePadH() + getPostPadH());
        outShape.set(1, outShape.get(1) + getPrePadW() + getPostPadW());
        // The input's logic info is adapted to the padded shape.
        setOutDesc(getOutPortName(), outShape, resizedLogicInfo(in.getLogicInfo(), outShape), in);
    }

    @Override
    public void calcInDesc() {
        // Padding leaves the values unchanged, so the input takes the output's quantization info.
        shareQinfoBack(getInPortData(0), getOutPortData());
    }
}
