/*
 * Banks a TensorDescriptor can occupy; the default descriptor's bank is NONE.
 */
package dsp.common.enums;

public enum MemBankNames {
    L2,
    L1_SDSPA,
    L1_SDSPA_INPLACE,
    L1_SDSPA_LUT,
    L1_SDSPA_BIAS,
    L1_SDSPC,
    L1_SDSPC_COEFF,
    L1_SDSPC_PSUM,
    L0,
    PIPE,
    VIRTUAL,
    NONE
}
