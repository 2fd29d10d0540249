/*
 * Describes a top-k box with one input and one output pinned to the L1_SDSPA bank. The output is
 * built from kSize alone, with one vector per element, so calcOutDesc reads no input and runs even
 * while the input is unset. toTdbox passes kSize and the recorded input logic size on to the
 * target box.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.TopKTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;

/**
 * The kSize largest elements of the input, each in its own vector of 8 (value and index lanes), in
 * L1_SDSPA for the box that packs them.
 */
public class TopKBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String kSizeName = "kSize";
    public static final int OCH_SIMD = 8;

    public TopKBox(String tag, DTensorDesc in, int kSize) {
        super(tag, inPort, outPort);
        setInPort(inPort, in);
        setParamData(kSizeName, kSize);
        // Taken from the input at construction and stored as a param; toTdbox reads it back from
        // there rather than from the input.
        setParamData("simdInLogicSize", in.getLogicSize(Math.max(in.getSimdFirstDim(), 0)));
        setHardCoddedMemInfo(outPort, MemBankNames.L1_SDSPA);
        calcOutDesc();
    }

    public TopKBox(TopKBox source) {
        super(source);
    }

    @Override
    public TopKBox copy() {
        return new TopKBox(this);
    }

    @Override
    public void calcOutDesc() {
        int kSize = getParamData(kSizeName).getInt();
        // Each of the kSize vectors is full, with 8 of 8 lanes. For example, kSize 5 gives shape
        // [5] and 5 vectors on axis 0.
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(0, OCH_SIMD, OCH_SIMD, kSize)),
                Arrays.asList(0), Arrays.asList(0));
        setOutDesc(outPort, Arrays.asList(kSize), logicInfo, null);
    }

    @Override
    public TopKTdb toTdbox() {
        return new TopKTdb(getTag(), etensorDesc(inPort), etensorDesc(outPort), getParamData(kSizeName).getInt(),
                getParamData("simdInLogicSize").getInt());
    }
}
