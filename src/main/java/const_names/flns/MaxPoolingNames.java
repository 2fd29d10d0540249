/*
 * Shared instance; its input and output names are the inherited defaults.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class MaxPoolingNames extends DefaultInOutTensorsNames {
    public static final MaxPoolingNames INSTANCE = new MaxPoolingNames();

    protected MaxPoolingNames() {
    }
}
