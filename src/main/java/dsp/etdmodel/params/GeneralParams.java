package dsp.etdmodel.params;

/**
 * Param names shared by many boxes.
 */
public class GeneralParams {
    public static final String unsigned = "unsigned";
    public static final String unsigned2Signed = "unsigned2Signed";
}
