package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * The kSize largest elements along dim 0, as 32-bit values in vectors of 8: dim 0 of the output
 * holds ceil(kSize / 8) vectors.
 */
public class TopK1DBox extends SizeConstrainBox {
    public static String kSizeName = "kSize";
    public static final int OCH_SIMD = 8;

    public TopK1DBox(String tag, DTensorDesc in, int kSize) {
        super(tag, 1, 1, false);
        setInPort(getInPortName(), in);
        setParamData(kSizeName, kSize);
        setParamData("simdInLogicSize", in.getLogicSize(Math.max(in.getSimdFirstDim(), 0)));
        calcOutDesc();
    }

    public TopK1DBox(TopK1DBox other) {
        super(other);
    }

    @Override
    public TopK1DBox copy() {
        return new TopK1DBox(this);
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        int kSize = getParamData(kSizeName).getInt();
        int kSizeVec = (int) Math.ceil((double) kSize / OCH_SIMD);
        List<Integer> outShape = new ArrayList<>(in.getShape());
        outShape.set(0, kSizeVec);
        List<DSimdAxis> simdAxes = new ArrayList<>();
        simdAxes.add(new DSimdAxis(0, kSize - (kSizeVec - 1) * OCH_SIMD, OCH_SIMD, kSizeVec));
        List<Integer> zeros = new ArrayList<>();
        for (int i = 0; i < outShape.size(); i++) {
            zeros.add(0);
        }
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(simdAxes, zeros, zeros), null);
    }
}
