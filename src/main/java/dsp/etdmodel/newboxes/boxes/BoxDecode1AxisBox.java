/*
 * Builds a one-axis box-decode node whose ofmap descriptor is supplied by the caller, not
 * computed. The constructor pins the anchors, ifmap and LUT to L1_SDSPA. It then creates four
 * loop-buffer outputs, also in L1_SDSPA, and calls calcOutDesc, which sizes all four from the
 * anchor count. toTdbox passes the decoding factors, thresholds, exponent delta and all eight port
 * descriptors, deriving one exponent from the ifmap's quantization.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.BoxDecode1AxisTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

/**
 * Decodes the boxes of one axis from the anchors and the ifmap into the given ofmap, with a LUT;
 * its four loop buffers are outputs of [anchors dim 0, 1] 16-bit vectors. The engine reads the
 * anchors, the ifmap and the LUT from L1_SDSPA, where it keeps its loop buffers too.
 */
public class BoxDecode1AxisBox extends DBox {
    public static String anchorsPort = "anchors";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String lutPort = "lut";
    public static String loops1c3cPort = "loops1c3c";
    public static String loops1w3wPort = "loops1w3w";
    public static String loops2Qtx4lowPort = "loops2Qtx4low";
    public static String loops2ExpLut4hghPort = "loops2ExpLut4hgh";
    /**
     * Both the constructor and calcOutDesc iterate this list, so a loop port added here is
     * created, pinned and sized in both places.
     */
    private static final List<String> LOOP_PORTS = Arrays.asList(loops1c3cPort, loops1w3wPort, loops2Qtx4lowPort, loops2ExpLut4hghPort);
    private static final int LOOP_SIMD = 16;

    public BoxDecode1AxisBox(String tag, int factorX, int factorWX, int thrXlow, int thrXhigh, int expDelta,
                             DTensorDesc anchors, DTensorDesc ifmap, DTensorDesc ofmap, DTensorDesc lut) {
        super(tag);
        setParamData("factorX", new Param(factorX));
        setParamData("factorWX", new Param(factorWX));
        setParamData("thrXlow", new Param(thrXlow));
        setParamData("thrXhigh", new Param(thrXhigh));
        setParamData("expDelta", new Param(expDelta));
        setInPort(anchorsPort, anchors);
        setInPort(ifmapPort, ifmap);
        setInPort(lutPort, lut);
        // The caller's ofmap descriptor becomes the output directly; calcOutDesc never reshapes
        // it.
        setOutPort(ofmapPort, ofmap);
        setHardCoddedMemInfo(anchorsPort, MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(ifmapPort, MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(lutPort, MemBankNames.L1_SDSPA);
        // Each loop port is created and pinned before calcOutDesc runs, so setOutDesc finds an
        // existing port with its memory bank already set.
        for (String loopPort : LOOP_PORTS) {
            setOutPort(loopPort, new DTensorDesc());
            setHardCoddedMemInfo(loopPort, MemBankNames.L1_SDSPA);
        }
        calcOutDesc();
    }

    public BoxDecode1AxisBox(BoxDecode1AxisBox source) {
        super(source);
    }

    @Override
    public BoxDecode1AxisBox copy() {
        return new BoxDecode1AxisBox(this);
    }

    /**
     * The ofmap is given; only the loop buffers are computed.
     */
    @Override
    public void calcOutDesc() {
        DTensorDesc anchors = getPortData(anchorsPort);
        if (isUnset(anchors)) {
            return;
        }
        // One row per anchor. Example: anchors [10, 4] give loop buffers of [10, 1].
        List<Integer> loopShape = Arrays.asList(anchors.getShape().get(0), 1);
        // The SIMD axis is dim 0, with full 16-lane vectors and a physical size equal to the
        // anchor count.
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(0, LOOP_SIMD, LOOP_SIMD, loopShape.get(0))),
                Arrays.asList(0, 0), Arrays.asList(0, 0));
        for (String loopPort : LOOP_PORTS) {
            // Each loop buffer is marked signed unless a sign was already set.
            setUnsignedIfUnset(setOutDesc(loopPort, loopShape, logicInfo, null), false);
        }
    }

    @Override
    public BoxDecode1AxisTdb toTdbox() {
        // The ifmap's log2Max is passed as its own argument, between the thresholds and expDelta.
        return new BoxDecode1AxisTdb(getTag(), getInt("factorX"), getInt("factorWX"), getInt("thrXlow"), getInt("thrXhigh"),
                log2Max(getPortData(ifmapPort)), getInt("expDelta"), etensorDesc(anchorsPort), etensorDesc(ifmapPort),
                etensorDesc(ofmapPort), etensorDesc(lutPort), etensorDesc(loops1c3cPort), etensorDesc(loops1w3wPort),
                etensorDesc(loops2Qtx4lowPort), etensorDesc(loops2ExpLut4hghPort));
    }
}
