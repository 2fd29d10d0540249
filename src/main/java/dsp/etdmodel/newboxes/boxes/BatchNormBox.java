/*
 * Computes the output descriptor of a batch normalization that narrows a 16-bit [X, C] input to 8
 * bits. There are five inputs: the data plus gamma, beta and their exponents. calcOutDesc uses
 * only the data input. toTdbox passes the data, gamma and beta descriptors along with exponents
 * derived from the input and output quantization, plus the ReLU threshold.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.BatchNormTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Batch normalization of a 16-bit [X, C] input by gamma and beta (with their exponents), to 8
 * bits: the C vectors are halved.
 */
public class BatchNormBox extends DBox1In1Out {
    public static final String gammaPort = "gamma";
    public static final String betaPort = "beta";
    public static final String gammaExpPort = "gammaExp";
    public static final String betaExpPort = "betaExp";
    public static final String inputPort = "input";
    public static final String outputPort = "output";
    public static final String reluThr = "reluThr";
    private static final int OUT_SIMD = 32;

    public BatchNormBox(String tag, DTensorDesc gamma, DTensorDesc beta, DTensorDesc gammaExp, DTensorDesc betaExp,
                        DTensorDesc in, int reluThrVal) {
        super(tag);
        setInPort(gammaPort, gamma);
        setInPort(betaPort, beta);
        setInPort(gammaExpPort, gammaExp);
        setInPort(betaExpPort, betaExp);
        setInPort(inputPort, in);
        setOutPort(outputPort, new DTensorDesc());
        setParamData(reluThr, reluThrVal);
        calcOutDesc();
    }

    public BatchNormBox(BatchNormBox source) {
        super(source);
    }

    @Override
    public BatchNormBox copy() {
        return new BatchNormBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        // The logic size is the number of real channel elements. It drives the last-vector count
        // rather than the physical vector count.
        int cLogicSize = in.getLogicSize(1);
        // Two input vectors fit in one 32-lane output vector, rounding up. Example: 5 input
        // vectors give (5 + 1) / 2 = 3 output vectors.
        int cVecs = (in.getShape().get(1) + 1) / 2;
        List<Integer> outShape = new ArrayList<>(Arrays.asList(in.getShape().get(0), cVecs));
        // Example: 80 real channels in 3 vectors leave 80 - 2 * 32 = 16 lanes in the last vector.
        // Math.max keeps at least one lane when the subtraction reaches zero or below.
        DSimdAxis simdAxis = new DSimdAxis(1, Math.max(1, cLogicSize - (cVecs - 1) * OUT_SIMD), OUT_SIMD, cVecs);
        setOutDesc(outputPort, outShape, new DLogicInfo(Arrays.asList(simdAxis), Arrays.asList(0, 0), Arrays.asList(0, 0)), null);
    }

    /**
     * The exponents and sign come from the quantization of the ports.
     */
    @Override
    public BatchNormTdb toTdbox() {
        DTensorDesc out = getOutPort();
        return new BatchNormTdb(getTag(), etensorDesc(inputPort), etensorDesc(gammaPort), etensorDesc(betaPort),
                etensorDesc(outputPort), log2Max(out), log2Max(getInPort()), getParamData(reluThr).getInt(),
                Boolean.TRUE.equals(out.getQinfo().isUnsigned()));
    }
}
