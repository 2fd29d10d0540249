/*
 * Shared instance using the default "input" and "output" names unchanged.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class TransposeNames extends DefaultInOutTensorsNames {
    public static final TransposeNames INSTANCE = new TransposeNames();

    protected TransposeNames() {
    }
}
