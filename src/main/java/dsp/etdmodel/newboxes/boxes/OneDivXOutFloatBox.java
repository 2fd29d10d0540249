/*
 * Describes 1/x over the sums along dim chIdx, using the LUT on input 1. It produces two outputs
 * of equal shape, both pinned to L1_SDSPA. The constructor stores chIdx and the input's first SIMD
 * dim, then derives the outputs. calcOutDesc shrinks the channel dim, and the SIMD dim when the
 * two differ, and gives both outputs one 16-lane SIMD axis. The lowered form is one
 * OneDivXOutFloatTdb fed by both inputs and output 0.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * 1/x of the softmax sums by LUT (input1), as a 16-bit float: output0 holds the mantissas and
 * output1 the exponents. Both are inner tensors of the softmax, in L1_SDSPA.
 */
public class OneDivXOutFloatBox extends DBoxMultipleInMultipleOut {
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    /**
     * Lanes per output vector; every output vector, the last included, is built with all 16
     * filled.
     */
    private static final int OUT_SIMD = 16;

    public OneDivXOutFloatBox(String tag, DTensorDesc input, DTensorDesc lut, int chIdx) {
        // Two inputs (the sums and the LUT) and two outputs.
        super(tag, 2, 2);
        setInPort(getInPortName(0), input);
        setInPort(getInPortName(1), lut);
        setParamData(chIdxParam, chIdx);
        // Stored for toTdbox; calcOutDesc reads the SIMD dim again from the current input.
        setParamData(simdIdxParam, input.getSimdFirstDim());
        setHardCoddedMemInfo(getOutPortName(0), MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(getOutPortName(1), MemBankNames.L1_SDSPA);
        calcOutDesc();
    }

    public OneDivXOutFloatBox(OneDivXOutFloatBox source) {
        super(source);
    }

    @Override
    public OneDivXOutFloatBox copy() {
        return new OneDivXOutFloatBox(this);
    }

    /**
     * Along the channel dim the 32-bit sums become 2 vectors when it is the SIMD dim, else 1
     * (with half the vectors along the other dim).
     */
    @Override
    public void calcOutDesc() {
        DTensorDesc input = getInPort(0);
        // Also stops when the input has no SIMD axis, since no dim would be left to halve or to
        // hold the two vectors.
        if (isUnset(input) || input.getLogicInfo().getSimdAxis().isEmpty()) {
            return;
        }
        int chIdx = getParamData(chIdxParam).getInt();
        int simdIdx = input.getSimdFirstDim();
        List<Integer> outShape = new ArrayList<>(input.getShape());
        if (simdIdx != chIdx) {
            outShape.set(chIdx, 1);
            // Example: input [8, 64] with chIdx 0 and simdIdx 1 gives [1, 32]. Integer division
            // drops an odd last vector.
            outShape.set(simdIdx, outShape.get(simdIdx) / 2);
        } else {
            // Example: input [8, 64] with chIdx and simdIdx both 1 gives [8, 2].
            outShape.set(chIdx, 2);
        }
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        // A single SIMD axis on simdIdx, 16 lanes wide, with a full last vector.
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(simdIdx, OUT_SIMD, OUT_SIMD, outShape.get(simdIdx))), zeros, zeros);
        for (int idx = 0; idx < 2; idx++) {
            // Both outputs share this shape and this logic info object, and each descriptor is
            // passed to setUnsignedIfUnset with false.
            setUnsignedIfUnset(setOutDesc(getOutPortName(idx), outShape, logicInfo, null), false);
        }
    }

    @Override
    public OneDivXOutFloatTdb toTdbox() {
        // Of the outputs, only output0's descriptor is passed.
        return new OneDivXOutFloatTdb(getTag(), etensorDesc(getInPortName(0)), etensorDesc(getInPortName(1)),
                etensorDesc(getOutPortName(0)), getParamData(chIdxParam).getInt(), getParamData(simdIdxParam).getInt());
    }

    @Override
    public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
        // Maps input0 and input1 to the tdbox's input and LUT ports, and output0 to its output
        // port.
        return singleTdboxSg(toTdbox(), getInPortName(0), OneDivXOutFloatTdb.inputPort, getInPortName(1),
                OneDivXOutFloatTdb.lutPort, getOutPortName(0), OneDivXOutFloatTdb.outputPort);
    }
}
