package const_names.flns;

/**
 * Named as in RegConvNames.
 */
public class ConvGroup extends RegConvNames {
    public static final ConvGroup INSTANCE = new ConvGroup();

    protected ConvGroup() {
    }
}
