package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * First softmax step: exp(x - max over the channels) by LUT, as 16-bit values (twice the vectors
 * along the SIMD dim), and the sum of each channel row as 32-bit accumulators. Both outputs are
 * inner tensors of the softmax, in L1_SDSPA.
 */
public class SoftMaxPrepBox extends DBox {
    public static String ifmapPort = "ifmap";
    public static String lutPort = "lut";
    public static String maxPerChDimPort = "maxPerChDim";
    public static String accOutputPort = "accOutput";
    public static String expOutputPort = "expOutput";
    public static String lutExpParam = "lutExp";
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    public static String simdInLogicSizeParam = "simdInLogicSize";

    public SoftMaxPrepBox(String tag, DTensorDesc ifmap, DTensorDesc lut, DTensorDesc maxPerChDim, int lutExp, int chIdx) {
        super(tag);
        setInPort(ifmapPort, ifmap);
        setInPort(lutPort, lut);
        setInPort(maxPerChDimPort, maxPerChDim);
        setOutPort(accOutputPort, new DTensorDesc());
        setOutPort(expOutputPort, new DTensorDesc());
        setHardCoddedMemInfo(accOutputPort, MemBankNames.L1_SDSPA);
        setHardCoddedMemInfo(expOutputPort, MemBankNames.L1_SDSPA);
        setParamData(lutExpParam, lutExp);
        setParamData(chIdxParam, chIdx);
        setParamData(simdIdxParam, ifmap.getSimdFirstDim());
        setParamData(simdInLogicSizeParam, ifmap.getSimdFirstDim() < 0 ? 0 : ifmap.getLogicSize(ifmap.getSimdFirstDim()));
        calcOutDesc();
    }

    public SoftMaxPrepBox(SoftMaxPrepBox source) {
        super(source);
    }

    @Override
    public SoftMaxPrepBox copy() {
        return new SoftMaxPrepBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc ifmap = getPortData(ifmapPort);
        if (isUnset(ifmap) || ifmap.getLogicInfo().getSimdAxis().isEmpty()) {
            return;
        }
        int simdIdx = ifmap.getSimdFirstDim();
        int chIdx = getInt(chIdxParam);
        int simdSize = ifmap.getSimdSize();
        List<Integer> expShape = new ArrayList<>(ifmap.getShape());
        expShape.set(simdIdx, expShape.get(simdIdx) * 2);
        // A pair of 16-bit vectors holds one input vector: the last pair keeps the lanes of the
        // input's last vector, which YMultXBox gives its output.
        setOutput(expOutputPort, expShape, simdIdx, simdSize / 2,
                ifmap.getLogicInfo().getSimdAxis().get(0).lastVecNofElements);

        List<Integer> accShape = new ArrayList<>(ifmap.getShape());
        accShape.set(simdIdx, accShape.get(simdIdx) * 4);
        accShape.set(chIdx, chIdx == simdIdx ? 4 : 1);
        setOutput(accOutputPort, accShape, simdIdx, simdSize / 4, simdSize / 4);
    }

    private void setOutput(String portName, List<Integer> shape, int simdIdx, int simdSize, int lastVecNofElements) {
        List<Integer> zeros = Collections.nCopies(shape.size(), 0);
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(simdIdx, lastVecNofElements, simdSize, shape.get(simdIdx))), zeros, zeros);
        setUnsignedIfUnset(setOutDesc(portName, shape, logicInfo, null), false);
    }

    /**
     * The input exponent and sign come from the ifmap's quantization.
     */
    @Override
    public SoftMaxPrepTdb toTdbox() {
        DTensorDesc ifmap = getPortData(ifmapPort);
        return new SoftMaxPrepTdb(getTag(), etensorDesc(ifmapPort), etensorDesc(lutPort), etensorDesc(maxPerChDimPort),
                etensorDesc(accOutputPort), etensorDesc(expOutputPort), getInt(lutExpParam), log2Max(ifmap),
                getInt(chIdxParam), getInt(simdIdxParam), getInt(simdInLogicSizeParam));
    }
}
