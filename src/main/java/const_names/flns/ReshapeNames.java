/*
 * Shared instance; no getter is added, so the defaults "input" and "output" apply.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class ReshapeNames extends DefaultInOutTensorsNames {
    public static final ReshapeNames INSTANCE = new ReshapeNames();

    protected ReshapeNames() {
    }
}
