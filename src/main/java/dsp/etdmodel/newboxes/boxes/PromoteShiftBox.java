package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.PromoteShiftTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Promotes the elements to twice their bit width: a vector holds half the lanes, so dim
 * doubleDimIdx holds twice the vectors. memConstraintsIdx 1 (the promote that feeds a TopK box)
 * writes the output to L1_SDSPA.
 */
public class PromoteShiftBox extends DBox1In1Out {
    public static String inPort = "in";
    public static String outPort = "out";

    public PromoteShiftBox(String tag, DTensorDesc in, boolean shiftFlag, int doubleDimIdx) {
        this(tag, in, shiftFlag, doubleDimIdx, 0);
    }

    public PromoteShiftBox(String tag, DTensorDesc in, boolean shiftFlag, int doubleDimIdx, int deltaExp) {
        super(tag, inPort, outPort);
        setInPort(inPort, in);
        setParamData("shiftFlag", new Param(shiftFlag));
        setParamData("doubleDimIdx", new Param(doubleDimIdx));
        setParamData("deltaExp", new Param(deltaExp));
        calcOutDesc();
    }

    public PromoteShiftBox(PromoteShiftBox source) {
        super(source);
    }

    @Override
    public void setMemConstraintsIdx(int memConstraintsIdx) {
        super.setMemConstraintsIdx(memConstraintsIdx);
        if (memConstraintsIdx == 1) {
            setHardCoddedMemInfo(outPort, MemBankNames.L1_SDSPA);
        }
    }

    @Override
    public PromoteShiftBox copy() {
        return new PromoteShiftBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        int doubleDimIdx = getParamData("doubleDimIdx").getInt();
        List<Integer> outShape = new ArrayList<>(in.getShape());
        outShape.set(doubleDimIdx, outShape.get(doubleDimIdx) * 2);
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            int simdSize = simdAxis.simdSize / 2;
            int lastVecNofElements = simdAxis.lastVecNofElements;
            if (simdAxis.axis == doubleDimIdx) {
                // Under simdSize elements in the last input vector leave the last output vector
                // empty and the one before it partly filled: the count goes negative, so that
                // getLogicSize still gives the real number of elements.
                lastVecNofElements = in.getLogicSize(doubleDimIdx) - (outShape.get(doubleDimIdx) - 1) * simdSize;
            }
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdSize, outShape.get(simdAxis.axis)));
        }
        DTensorDesc out = setOutDesc(outPort, outShape, new DLogicInfo(simdAxes, in.getLogicInfo().getPrePad(),
                in.getLogicInfo().getPostPad()), null);
        fillQinfo(out.getQinfo(), in.getQinfo());
    }

    /**
     * But for memConstraintsIdx 1, the promote reads the bank it writes: an input with no address
     * yet takes the output's bank.
     */
    @Override
    public void calcInDesc() {
        DTensorDesc in = getInPort();
        MemBankNames outBank = getOutPort().getMemInfo().getMemBank();
        if (getMemConstraintsIdx() != 1 && in.getMemInfo().getAddress() < 0 && outBank != null) {
            in.getMemInfo().setMemBank(outBank);
        }
    }

    @Override
    public PromoteShiftTdb toTdbox() {
        return new PromoteShiftTdb(getTag(), etensorDesc(inPort), etensorDesc(outPort), getParamData("shiftFlag").getBoolean(),
                getParamData("doubleDimIdx").getInt(), getParamData("deltaExp").getInt(), getMemConstraintsIdx());
    }
}
