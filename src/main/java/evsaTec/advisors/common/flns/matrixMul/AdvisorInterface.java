/*
 * Declares matrix-multiply decisions: constant-generator and ReLU LUT use, input-channel grouping
 * for allocation, and unsigned handling for both inputs.
 */
package evsaTec.advisors.common.flns.matrixMul;

public interface AdvisorInterface {
    boolean constGeneratorInUse(boolean isLut);
    int getInChGrpForAlloc(boolean isSdspLutInUse , int ich);
    boolean reluLutInUse();
    boolean addUnsignedIfmapBiasCompensation(boolean isIfmapUnsigned, boolean isSecondIfmapUnsigned);
    boolean isUnsignedConv(boolean isWeightUnsigned, boolean isInputUnsigned);

}
