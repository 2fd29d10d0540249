/*
 * Describes a copy driven by two address patterns that are kept as six list params. The
 * constructor stores the params first, then the input, and derives the output from the sink
 * lengths alone. calcOutDesc runs forward, and calcInDesc pushes the quantization info back from
 * output to input. toTdbox passes all six lists unchanged, with the memory constraint index.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.CopyAguSrcSnkTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copy whose source and sink address generators each run their own offsets, increments and
 * lengths; the output has the sink lengths as its shape.
 */
public class CopyAguSrcSnkBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";

    public CopyAguSrcSnkBox(String tag, DTensorDesc in, List<Integer> offsetSrc, List<Integer> incSrc, List<Integer> lengthSrc,
                            List<Integer> offsetSnk, List<Integer> incSnk, List<Integer> lengthSnk) {
        super(tag, inPort, outPort);
        // Each list is copied into a new ArrayList, so later changes to the caller's lists do not
        // reach the stored params.
        setParamData("offsetSrc", new Param(new ArrayList<>(offsetSrc)));
        setParamData("incSrc", new Param(new ArrayList<>(incSrc)));
        setParamData("lengthSrc", new Param(new ArrayList<>(lengthSrc)));
        setParamData("offsetSnk", new Param(new ArrayList<>(offsetSnk)));
        setParamData("incSnk", new Param(new ArrayList<>(incSnk)));
        setParamData("lengthSnk", new Param(new ArrayList<>(lengthSnk)));
        // The params are set before the input because calcOutDesc on the next line reads
        // lengthSnk.
        setInPort(inPort, in);
        calcOutDesc();
    }

    public CopyAguSrcSnkBox(CopyAguSrcSnkBox source) {
        super(source);
    }

    @Override
    public CopyAguSrcSnkBox copy() {
        return new CopyAguSrcSnkBox(this);
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        // The shape is taken from the sink lengths only; the source lengths play no part in the
        // descriptor, e.g. lengthSnk [4, 16] gives an output of shape [4, 16] with zero pads on
        // both dims.
        List<Integer> shape = getList("lengthSnk");
        List<Integer> zeros = Collections.nCopies(shape.size(), 0);
        // The input's SIMD axes are refit to the new shape, and the input descriptor is passed as
        // the source argument.
        setOutDesc(outPort, shape, new DLogicInfo(resizedSimdAxes(in.getLogicInfo().getSimdAxis(), shape), zeros, zeros), in);
    }

    @Override
    public void calcInDesc() {
        // Backward pass: the output's quantization info is shared back onto the input.
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public CopyAguSrcSnkTdb toTdbox() {
        return new CopyAguSrcSnkTdb(getTag(), getList("offsetSrc"), getList("incSrc"), getList("lengthSrc"),
                getList("offsetSnk"), getList("incSnk"), getList("lengthSnk"), etensorDesc(inPort), etensorDesc(outPort),
                getMemConstraintsIdx());
    }
}
