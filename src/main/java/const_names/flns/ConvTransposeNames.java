package const_names.flns;

/**
 * Named as in RegConvNames, with the output padding params.
 */
public class ConvTransposeNames extends RegConvNames {
    public static final ConvTransposeNames INSTANCE = new ConvTransposeNames();

    protected ConvTransposeNames() {
    }

    public String getPadOutH() {
        return "padOutH";
    }

    public String getPadOutW() {
        return "padOutW";
    }
}
