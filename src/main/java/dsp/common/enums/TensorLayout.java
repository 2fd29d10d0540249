/*
 * Axis orders; TensorDescFlp defaults to H_W_C and reorders C-first layouts to channels last.
 */
package dsp.common.enums;

public enum TensorLayout {
    C_H_W,
    B_C_H_W,
    H_W_C,
    B_H_W_C
}
