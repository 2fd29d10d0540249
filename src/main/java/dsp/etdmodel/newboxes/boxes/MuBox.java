package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mean of each group of an [X, C / groups, groups] input: the output is [1, 1, groups].
 */
public class MuBox extends DBox1In1Out {

    public MuBox(String tag, DTensorDesc in) {
        super(tag, "input", "output");
        setInPort(inPortName, in);
        calcOutDesc();
    }

    public MuBox(MuBox source) {
        super(source);
    }

    @Override
    public MuBox copy() {
        return new MuBox(this);
    }

    /**
     * Every dim but the last (the groups) becomes 1.
     */
    static List<Integer> groupStatShape(List<Integer> inShape) {
        List<Integer> shape = new ArrayList<>();
        for (int dim = 0; dim < inShape.size(); dim++) {
            shape.add(dim == inShape.size() - 1 ? inShape.get(dim) : 1);
        }
        return shape;
    }

    /**
     * The input's SIMD axes over a group statistic: one vector with a single element.
     */
    static DLogicInfo groupStatLogicInfo(DTensorDesc in, List<Integer> shape) {
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            simdAxes.add(new DSimdAxis(simdAxis.axis, 1, simdAxis.simdSize, shape.get(simdAxis.axis)));
        }
        List<Integer> zeros = Collections.nCopies(shape.size(), 0);
        return new DLogicInfo(simdAxes, zeros, zeros);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        List<Integer> shape = groupStatShape(in.getShape());
        setOutDesc(outPortName, shape, groupStatLogicInfo(in, shape), in);
    }
}
