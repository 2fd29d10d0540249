/*
 * Shared instance with nothing added: tensors are "input" and "output" as inherited.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class SoftMaxNames extends DefaultInOutTensorsNames {
    public static final SoftMaxNames INSTANCE = new SoftMaxNames();

    protected SoftMaxNames() {
    }
}
