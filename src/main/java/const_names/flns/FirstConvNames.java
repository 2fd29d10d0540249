/*
 * Shared instance carrying every RegConvNames name, such as "ifmap", unchanged.
 */
package const_names.flns;

/**
 * Named as in RegConvNames.
 */
public class FirstConvNames extends RegConvNames {
    public static final FirstConvNames INSTANCE = new FirstConvNames();

    protected FirstConvNames() {
    }
}
