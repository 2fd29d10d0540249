/*
 * Casts a tensor to another bit width, regrouping its elements along one axis into vectors of
 * simdOut lanes. The constructor fixes the output vector count from the input's logic size.
 * calcOutDesc then rebuilds the shape and a single SIMD axis from that count. toTdbox passes the
 * exponents and sign derived from quantization, the cast thresholds and the SIMD layout to
 * CastTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.CastTdb;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Cast to another bit width (so another SIMD size); along the SIMD axis the output holds the
 * input's elements in vectors of the output SIMD size.
 */
public class CastBox extends SizeConstrainBox {
    public static final String castThHighName = "castThHighName";
    public static final String castThLowName = "castThLowName";

    public CastBox(String tag, DTensorDesc in, int simdOut, int simdIndex, int castThrLow, int castThrHigh) {
        super(tag, 1, 1, MultiInputsType.GENERIC, false);
        setInPort(getInPortName(), in);
        setParamData("simdOutSize", simdOut);
        setParamData("simdOutIdx", simdIndex);
        setParamData(castThLowName, castThrLow);
        setParamData(castThHighName, castThrHigh);
        // The vector count is computed once, here. Example: 100 elements with simdOut 32 give
        // ceil(3.125) = 4. calcOutDesc reads the stored value, so a later change to the input does
        // not update it.
        setParamData("simdOutPhySize", (int) Math.ceil((double) in.getLogicSize(simdIndex) / simdOut));
        calcOutDesc();
    }

    public CastBox(CastBox other) {
        super(other);
    }

    @Override
    public CastBox copy() {
        return new CastBox(this);
    }

    public int getOutputSimdSize() {
        return getParamData("simdOutPhySize").getInt();
    }

    public int getSimdIndex() {
        return getParamData("simdOutIdx").getInt();
    }

    public int getSimdOut() {
        return getParamData("simdOutSize").getInt();
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        int simdIndex = getSimdIndex();
        int simdOut = getSimdOut();
        int nofVecs = getOutputSimdSize();
        List<Integer> outShape = new ArrayList<>(in.getShape());
        outShape.set(simdIndex, nofVecs);
        // Example: 100 elements in 4 vectors of 32 leave 100 - 3 * 32 = 4 lanes in the last
        // vector. The clamp keeps the result between 1 and simdOut.
        int lastVecNofElements = in.getLogicSize(simdIndex) - (nofVecs - 1) * simdOut;
        lastVecNofElements = Math.max(1, Math.min(simdOut, lastVecNofElements));
        List<DSimdAxis> simdAxes = new ArrayList<>();
        // The output has exactly one SIMD axis, whatever axes the input had. The input's padding
        // is kept.
        simdAxes.add(new DSimdAxis(simdIndex, lastVecNofElements, simdOut, nofVecs));
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(simdAxes, in.getLogicInfo().getPrePad(), in.getLogicInfo().getPostPad()), null);
    }

    /**
     * The exponents and sign come from the quantization of the ports.
     */
    @Override
    public CastTdb toTdbox() {
        DTensorDesc in = getInPortData(0);
        DTensorDesc out = getOutPortData();
        return new CastTdb(getTag(), log2Max(in), log2Max(out), getParamData(castThLowName).getInt(),
                getParamData(castThHighName).getInt(), Boolean.TRUE.equals(out.getQinfo().isUnsigned()),
                getOutputSimdSize(), getSimdIndex(), getSimdOut(), etensorDesc(getInPortName()),
                etensorDesc(getOutPortName()), !in.getQinfo().getAxes().isEmpty());
    }
}
