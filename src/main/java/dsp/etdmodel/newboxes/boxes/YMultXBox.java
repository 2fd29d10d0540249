package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.YMultXTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Last softmax step: the 16-bit exp values (inputY) times the float 1/sum (inputX mantissas and
 * exponents), to 8 bits: the SIMD dim of Y holds half the vectors in the output, and its last pair of
 * vectors the lanes of the output's last vector. The output is the softmax's, in L2: its layout
 * comes from the consumer (a part of the FLN's output when the softmax is sliced).
 */
public class YMultXBox extends DBox {
    public static String inputXPort = "inputX";
    public static String inputXExpPort = "inputXExp";
    public static String inputYPort = "inputY";
    public static String outputPort = "output";
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    private static final int OUT_SIMD = 32;

    public YMultXBox(String tag, DTensorDesc inputX, DTensorDesc inputXExp, DTensorDesc inputY, int chIdx) {
        super(tag);
        setInPort(inputXPort, inputX);
        setInPort(inputXExpPort, inputXExp);
        setInPort(inputYPort, inputY);
        setOutPort(outputPort, new DTensorDesc());
        setParamData(chIdxParam, chIdx);
        setParamData(simdIdxParam, inputY.getSimdFirstDim());
        setHardCoddedMemInfo(outputPort, MemBankNames.L2);
        calcOutDesc();
    }

    public YMultXBox(YMultXBox source) {
        super(source);
    }

    @Override
    public YMultXBox copy() {
        return new YMultXBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inputY = getPortData(inputYPort);
        if (isUnset(inputY) || inputY.getLogicInfo().getSimdAxis().isEmpty()) {
            return;
        }
        int simdIdx = inputY.getSimdFirstDim();
        List<Integer> outShape = new ArrayList<>(inputY.getShape());
        int nofVecs = outShape.get(simdIdx) / 2;
        outShape.set(simdIdx, nofVecs);
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        DSimdAxis simdAxis = new DSimdAxis(simdIdx, inputY.getLogicInfo().getSimdAxis().get(0).lastVecNofElements,
                OUT_SIMD, nofVecs);
        setOutDesc(outputPort, outShape, new DLogicInfo(Arrays.asList(simdAxis), zeros, zeros), null);
    }

    /**
     * The output exponent comes from the output's quantization.
     */
    @Override
    public YMultXTdb toTdbox() {
        return new YMultXTdb(getTag(), etensorDesc(inputXPort), etensorDesc(inputYPort), etensorDesc(outputPort),
                log2Max(getPortData(outputPort)), getParamData(chIdxParam).getInt(), getParamData(simdIdxParam).getInt());
    }
}
