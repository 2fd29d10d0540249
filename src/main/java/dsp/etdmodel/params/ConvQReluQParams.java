package dsp.etdmodel.params;

/**
 * Param names of the ConvQReluQ boxes.
 */
public class ConvQReluQParams {
    public static final String coeffNbits = "coeffNbits";
}
