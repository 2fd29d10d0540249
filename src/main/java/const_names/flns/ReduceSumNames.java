/*
 * Shared instance naming its tensors with the unchanged defaults, "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class ReduceSumNames extends DefaultInOutTensorsNames {
    public static final ReduceSumNames INSTANCE = new ReduceSumNames();

    protected ReduceSumNames() {
    }
}
