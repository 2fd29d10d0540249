/*
 * Shared instance that names its tensors only by the inherited defaults.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class ResizeNames extends DefaultInOutTensorsNames {
    public static final ResizeNames INSTANCE = new ResizeNames();

    protected ResizeNames() {
    }
}
