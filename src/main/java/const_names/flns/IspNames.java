/*
 * Shared instance whose tensors keep the default "input" and "output" names.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class IspNames extends DefaultInOutTensorsNames {
    public static final IspNames INSTANCE = new IspNames();

    protected IspNames() {
    }
}
