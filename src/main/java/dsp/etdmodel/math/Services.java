package dsp.etdmodel.math;

import dsp.common.tensorflp.TensorDescFlp;

import network.parser.general.FlnInfoFxp;

/**
 * Index and size helpers for the boxes and the logic-to-physical steps.
 */
public class Services {

    /**
     * The elements needed to pad num up to a multiple of divisor: 10 with divisor 4 gives 2.
     */
    public static int getPadRequired(int num, int divisor) {
        return network.parser.general.Services.getPadRequired(num, divisor);
    }

    /**
     * The physical index of the tensor's logical SIMD axis.
     */
    public static int getPhySimdIndex(TensorDescFlp tensorDesc) {
        return FlnInfoFxp.getPhySimdIndex(tensorDesc);
    }

    /**
     * The physical index of a logical axis; -1 stands for the last logical axis.
     */
    public static int logicIdxToPhyIdx(TensorDescFlp descFlp, int index) {
        return FlnInfoFxp.logicIdxToPhyIdx(descFlp, index);
    }
}
