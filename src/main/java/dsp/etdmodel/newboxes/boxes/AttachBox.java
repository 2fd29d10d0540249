/*
 * Builds the descriptor for attaching a second tensor after a first along one dimension. The
 * constructor stores the ports and parameters and then calls calcOutDesc. calcOutDesc works out
 * per-dim after-padding for each input, then derives the output shape and SIMD axes from the first
 * input. calcInDesc pushes quantization back to the first input and, once the output has memory,
 * views the first input at offset 0 inside it. toTdbox reads the padding lists that calcOutDesc
 * stores, so calcOutDesc must have run with both inputs set before toTdbox is called.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.AttachTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.params.GeneralParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Appends nofElementsSecond elements of the second input after the first input along dimIdx,
 * overwriting the last overlap lanes of the first. The second input is shifted by
 * secondMantShift; along the other dims the smaller input is padded after its end.
 */
public class AttachBox extends DBox {
    public static String firstPort = "first";
    public static String secondPort = "second";
    public static String outputPort = "output";
    public static String overlap = "overlap";
    public static String nofElementsSecond = "nofElementsSecond";
    public static String dimIdx = "dimIdx";
    public static String secondMantShift = "secondMantShift";
    public static String afterPad1st = "afterPad1st";
    public static String afterPad2nd = "afterPad2nd";

    public AttachBox(String tag, DTensorDesc first, DTensorDesc second, int overlap, int nofElementsSecond, int dimIdx,
                     int secondMantShift, boolean unsigned2Signed) {
        super(tag);
        setInPort(firstPort, first);
        setInPort(secondPort, second);
        setOutPort(outputPort, new DTensorDesc());
        setParamData(AttachBox.overlap, new Param(overlap));
        setParamData(AttachBox.nofElementsSecond, new Param(nofElementsSecond));
        setParamData(AttachBox.dimIdx, new Param(dimIdx));
        setParamData(AttachBox.secondMantShift, new Param(secondMantShift));
        setParamData(GeneralParams.unsigned2Signed, new Param(unsigned2Signed));
        // If either input is unset, calcOutDesc returns early and afterPad1st and afterPad2nd stay
        // unset, yet toTdbox reads both.
        calcOutDesc();
    }

    public AttachBox(AttachBox source) {
        super(source);
    }

    @Override
    public AttachBox copy() {
        return new AttachBox(this);
    }

    /**
     * Any index other than 0, including negative or out-of-range values, maps to the second port.
     */
    public String getInPortName(int index) {
        return index == 0 ? firstPort : secondPort;
    }

    public String getOutPortName() {
        return outputPort;
    }

    public int getDimIdx() {
        return getParamData(dimIdx).getInt();
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getPortData(firstPort), getPortData(secondPort))) {
            return;
        }
        DTensorDesc first = getPortData(firstPort);
        DTensorDesc second = getPortData(secondPort);
        int dim = getDimIdx();
        int simdSize = first.getSimdSize();
        List<Integer> firstShape = first.getShape();
        List<Integer> secondShape = second.getShape();
        // The pad lists start as all zeros, one entry per dim of each input, and only grow where
        // the shapes differ.
        List<Integer> afterPad1 = new ArrayList<>(Collections.nCopies(firstShape.size(), 0));
        List<Integer> afterPad2 = new ArrayList<>(Collections.nCopies(secondShape.size(), 0));
        // The output starts from the first input's shape; a dim changes only when the second input
        // is larger or it is the attach dim.
        List<Integer> outShape = new ArrayList<>(firstShape);
        for (int i = 0; i < firstShape.size(); i++) {
            // The attach dim is skipped, because it is rebuilt from element counts below. Dims
            // that exist only in the first input are also skipped and get no padding.
            if (i == dim || i >= secondShape.size()) {
                continue;
            }
            // Example: first [4, 10], second [6, 10], dimIdx 1. At i = 0 the first is smaller, so
            // afterPad1[0] = 2 and outShape[0] = 6; the second input gets no padding.
            if (firstShape.get(i) > secondShape.get(i)) {
                afterPad2.set(i, firstShape.get(i) - secondShape.get(i));
            } else if (firstShape.get(i) < secondShape.get(i)) {
                afterPad1.set(i, secondShape.get(i) - firstShape.get(i));
                outShape.set(i, secondShape.get(i));
            }
        }
        setParamData(afterPad1st, new Param(afterPad1));
        setParamData(afterPad2nd, new Param(afterPad2));
        // Counts elements along the attach dim: the first input's vectors times simdSize, minus
        // the overlapped lanes, plus the second's elements. Example: 3 vectors, simdSize 16,
        // overlap 5, nofElementsSecond 20 gives 48 - 5 + 20 = 63, and outLength = ceil(63 / 16) =
        // 4.
        int nofElements = firstShape.get(dim) * simdSize - getParamData(overlap).getInt()
                + getParamData(nofElementsSecond).getInt();
        int outLength = (int) Math.ceil((double) nofElements / simdSize);
        outShape.set(dim, outLength);

        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : first.getLogicInfo().getSimdAxis()) {
            // On the attach dim the last vector holds what is left after the full vectors, for
            // example 63 - 3 * 16 = 15. Other axes keep the first input's count, and every axis
            // takes its physical size from outShape.
            int lastVecNofElements = simdAxis.axis == dim ? nofElements - (outLength - 1) * simdSize : simdAxis.lastVecNofElements;
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdAxis.simdSize, outShape.get(simdAxis.axis)));
        }
        // Pre- and post-padding come unchanged from the first input.
        DLogicInfo logicInfo = new DLogicInfo(simdAxes, first.getLogicInfo().getPrePad(), first.getLogicInfo().getPostPad());
        setOutDesc(outputPort, outShape, logicInfo, first);
    }

    @Override
    public void calcInDesc() {
        shareQinfoBack(getPortData(firstPort), getPortData(outputPort));
        DTensorDesc out = getPortData(outputPort);
        if (out != null) {
            // The output's memory increments are reused, so the first input is laid out with the
            // output's strides at offset 0.
            setViewInMemInfo(getPortData(firstPort), out, out.getMemInfo().getMemInc(), 0);
        }
    }

    /**
     * The first input lies at the start of the output buffer.
     */
    @Override
    public boolean isOutAffectIn() {
        return true;
    }

    @Override
    public AttachTdb toTdbox() {
        return new AttachTdb(getTag(), etensorDesc(firstPort), etensorDesc(secondPort), etensorDesc(outputPort),
                getParamData(overlap).getInt(), getParamData(nofElementsSecond).getInt(), getDimIdx(),
                getParamData(secondMantShift).getInt(), getParamData(GeneralParams.unsigned2Signed).getBoolean(),
                getParamData(afterPad1st).getIntList(), getParamData(afterPad2nd).getIntList());
    }
}
