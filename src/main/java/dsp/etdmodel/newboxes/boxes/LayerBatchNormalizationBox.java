package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;

/**
 * The normalization of each group by its mean and 1/sqrt(variance), then gamma and beta: input0
 * ifmap, input1 gamma, input2 beta, input3 gamma exponents, input4 beta exponents, input5 mean,
 * input6 and input7 the mantissas and exponents of 1/sqrt(variance). The ifmap [H*W vectors,
 * C / groups, groups] has its SIMD on H*W; the output [H*W, C vectors] has it on C.
 */
public class LayerBatchNormalizationBox extends SizeConstrainBox {
    public static String reluThrParam = "reluThr";
    public static String batchNormExpInParam = "batchNormExpIn";
    private static final int OUT_SIMD = 32;

    public LayerBatchNormalizationBox(String tag, DTensorDesc in, DTensorDesc gamma, DTensorDesc beta, DTensorDesc gammaExp,
                                      DTensorDesc betaExp, DTensorDesc mu, DTensorDesc sqrtInvVarMant,
                                      DTensorDesc sqrtInvVarExp, int reluThr, int batchNormExpIn) {
        super(tag, 8, 1, Arrays.asList(in, gamma, beta, gammaExp, betaExp, mu, sqrtInvVarMant, sqrtInvVarExp),
                MultiInputsType.LAYER_NORMAL, false);
        setParamData(reluThrParam, reluThr);
        setParamData(batchNormExpInParam, batchNormExpIn);
        calcOutDesc();
    }

    public LayerBatchNormalizationBox(LayerBatchNormalizationBox other) {
        super(other);
    }

    @Override
    public LayerBatchNormalizationBox copy() {
        return new LayerBatchNormalizationBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPortData(0);
        if (isUnset(in)) {
            return;
        }
        int hwLogicSize = in.getLogicSize(in.getLogicInfo().getSimdAxis().get(0).axis);
        DSimdAxis simdAxis = simdAxisOfElements(1, in.getShape().get(1) * in.getShape().get(2), OUT_SIMD);
        setOutDesc(getOutPortName(), Arrays.asList(hwLogicSize, simdAxis.vecDimSize),
                new DLogicInfo(Arrays.asList(simdAxis), Arrays.asList(0, 0), Arrays.asList(0, 0)), null);
    }
}
