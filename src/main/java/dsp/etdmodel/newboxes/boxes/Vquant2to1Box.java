/*
 * Describes a requantize box from one input to one output. The constructor stores the mode, the
 * input's first SIMD dim, deltaExp, a zero reluThHigh and the output sign. calcOutDesc then
 * doubles the lane count of each SIMD axis and shrinks the stored dim to its new vector count.
 * toTdbox hands all these params, plus the memory constraints index, to the target box.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.Vquant2to1Tdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Requantizes to half the bit width: a vector holds twice the lanes, so the SIMD dim holds half
 * the vectors. It writes the resize's output: to L2, where its consumer places it unless placed
 * otherwise.
 */
public class Vquant2to1Box extends DBox1In1Out {
    public static String inPort = "in";
    public static String outPort = "out";

    public Vquant2to1Box(String tag, DTensorDesc in, int mode, int deltaExp, boolean outputUnsigned) {
        super(tag, inPort, outPort);
        setInPort(inPort, in);
        setParamData("mode", new Param(mode));
        // Fixed at construction, so a later change to the input does not move the dim that
        // calcOutDesc shrinks.
        setParamData("dimIdx", new Param(in.getSimdFirstDim()));
        setParamData("deltaExp", new Param(deltaExp));
        setParamData("reluThHigh", new Param(0));
        setParamData("outputUnsigned", new Param(outputUnsigned));
        calcOutDesc();
    }

    public Vquant2to1Box(Vquant2to1Box source) {
        super(source);
    }

    @Override
    public Vquant2to1Box copy() {
        return new Vquant2to1Box(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        // Defaults the output to L2 only when no memory info is set yet, so a placement made
        // elsewhere is kept.
        if (getOutPort() != null && !isMemInfoSet(outPort)) {
            setHardCoddedMemInfo(outPort, MemBankNames.L2);
        }
        int dimIdx = getParamData("dimIdx").getInt();
        List<Integer> outShape = new ArrayList<>(in.getShape());
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            // Example: 16 lanes become 32. A logic size of 70 then needs ceil(70 / 32) = 3
            // vectors, and the last one holds 70 - 2 * 32 = 6 lanes.
            int simdSize = simdAxis.simdSize * 2;
            int logicSize = in.getLogicSize(simdAxis.axis);
            int nofVecs = (int) Math.ceil((double) logicSize / simdSize);
            // Only the dim recorded in dimIdx changes size; any other SIMD axis keeps its shape
            // entry and takes its vector count from it.
            if (simdAxis.axis == dimIdx) {
                outShape.set(dimIdx, nofVecs);
            }
            simdAxes.add(new DSimdAxis(simdAxis.axis, logicSize - (nofVecs - 1) * simdSize, simdSize, outShape.get(simdAxis.axis)));
        }
        // The outputUnsigned param sets the sign only when the output has none yet; the pads are
        // copied from the input.
        setUnsignedIfUnset(setOutDesc(outPort, outShape, new DLogicInfo(simdAxes, in.getLogicInfo().getPrePad(),
                in.getLogicInfo().getPostPad()), null), getParamData("outputUnsigned").getBoolean());
    }

    @Override
    public Vquant2to1Tdb toTdbox() {
        return new Vquant2to1Tdb(getTag(), etensorDesc(inPort), etensorDesc(outPort), getMemConstraintsIdx(),
                getParamData("mode").getInt(), getParamData("dimIdx").getInt(), getParamData("deltaExp").getInt(),
                getParamData("reluThHigh").getInt());
    }
}
