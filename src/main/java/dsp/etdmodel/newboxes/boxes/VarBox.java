/*
 * Describes a variance box with an ifmap input and a mu input. calcOutDesc takes both the output
 * shape and the logic info from MuBox's group-stat helpers applied to the ifmap; the mu port does
 * not affect the shape. The output is marked unsigned when its sign is unset.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

/**
 * Variance of each group of an [X, C / groups, groups] input around its mean: [1, 1, groups].
 */
public class VarBox extends DBox {
    public static String ifmapPort = "ifmap";
    public static String muInputPort = "mu";
    public static String outPort = "output";

    public VarBox(String tag, DTensorDesc ifmap, DTensorDesc mu) {
        super(tag);
        setInPort(ifmapPort, ifmap);
        setInPort(muInputPort, mu);
        setOutPort(outPort, new DTensorDesc());
        calcOutDesc();
    }

    public VarBox(VarBox source) {
        super(source);
    }

    @Override
    public VarBox copy() {
        return new VarBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getPortData(ifmapPort);
        if (isUnset(in)) {
            return;
        }
        List<Integer> shape = MuBox.groupStatShape(in.getShape());
        setUnsignedIfUnset(setOutDesc(outPort, shape, MuBox.groupStatLogicInfo(in, shape), null), true);
    }
}
