package dsp.etdmodel.newdesc;

/**
 * How the min/max values of a quantization info are to be read.
 */
public enum QInfoType {
    SYMMETRIC
}
