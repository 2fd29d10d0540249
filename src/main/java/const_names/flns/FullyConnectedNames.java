/*
 * Shared instance inheriting all the convolution names of RegConvNames unchanged.
 */
package const_names.flns;

/**
 * Named as in RegConvNames.
 */
public class FullyConnectedNames extends RegConvNames {
    public static final FullyConnectedNames INSTANCE = new FullyConnectedNames();

    protected FullyConnectedNames() {
    }
}
