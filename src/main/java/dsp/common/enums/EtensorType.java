/*
 * Tensor kinds: FXP, and FLP split into memory, virtual and none.
 */
package dsp.common.enums;

public enum EtensorType {
    FXP,
    FLP_MEMORY,
    FLP_VIRTUAL,
    FLP_NONE
}
