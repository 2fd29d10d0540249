/*
 * Describes a max reduction along dim chIdx. The constructor stores chIdx, the input's first SIMD
 * dim and that dim's logic size as parameters, pins the output to L1_SDSPA and then derives the
 * output descriptor. calcOutDesc copies the input shape with chIdx set to 1 and rebuilds each SIMD
 * axis for the new shape. toTdbox hands the stored parameters and both port descriptors to
 * MaxVectorTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.MaxVectorTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maximum along the channel dim chIdx, which becomes 1. The output is an inner tensor of the
 * softmax, in L1_SDSPA.
 */
public class MaxVectorBox extends DBox1In1Out {
    public static String inputPort = "input";
    public static String outputPort = "output";
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    public static String simdInLogicSizeParam = "simdInLogicSize";

    public MaxVectorBox(String tag, DTensorDesc in, int chIdx) {
        super(tag, inputPort, outputPort);
        setInPort(inputPort, in);
        setParamData(chIdxParam, chIdx);
        setParamData(simdIdxParam, in.getSimdFirstDim());
        // A negative first SIMD dim means the input has no SIMD axis, so the size is stored as 0
        // and getLogicSize is never called with a negative dim.
        setParamData(simdInLogicSizeParam, in.getSimdFirstDim() < 0 ? 0 : in.getLogicSize(in.getSimdFirstDim()));
        setHardCoddedMemInfo(outputPort, MemBankNames.L1_SDSPA);
        // Runs last, because calcOutDesc reads the chIdx parameter set above.
        calcOutDesc();
    }

    public MaxVectorBox(MaxVectorBox source) {
        super(source);
    }

    @Override
    public MaxVectorBox copy() {
        return new MaxVectorBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        // Nothing is derived while the input is unset.
        if (isUnset(in)) {
            return;
        }
        int chIdx = getParamData(chIdxParam).getInt();
        List<Integer> outShape = new ArrayList<>(in.getShape());
        // Example: input [4, 32, 8] with chIdx 1 gives [4, 1, 8].
        outShape.set(chIdx, 1);
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            // The reduced axis keeps one element in its last vector. Other axes keep their count,
            // and each axis takes its size from outShape.
            int lastVecNofElements = simdAxis.axis == chIdx ? 1 : simdAxis.lastVecNofElements;
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdAxis.simdSize, outShape.get(simdAxis.axis)));
        }
        // The output has no pre or post padding on any dim.
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        setOutDesc(outputPort, outShape, new DLogicInfo(simdAxes, zeros, zeros), in);
    }

    @Override
    public MaxVectorTdb toTdbox() {
        // simdIdx and simdInLogicSize are the values stored at construction, not ones read again
        // from the current input.
        return new MaxVectorTdb(getTag(), etensorDesc(inputPort), etensorDesc(outputPort), getParamData(chIdxParam).getInt(),
                getParamData(simdIdxParam).getInt(), getParamData(simdInLogicSizeParam).getInt());
    }
}
