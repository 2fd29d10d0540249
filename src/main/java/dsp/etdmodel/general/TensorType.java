package dsp.etdmodel.general;

/**
 * The part of an etensor that a memory allocation or a tensor descriptor refers to.
 */
public enum TensorType {
    Mant,
    Exp
}
