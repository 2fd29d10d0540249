package dsp.etdmodel.params;

/**
 * Param names of the Pad FLN and of the boxes that pad.
 */
public class PadParams {
    public static final String padValue = "padValue";
}
