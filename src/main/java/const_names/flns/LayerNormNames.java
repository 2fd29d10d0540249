/*
 * Adds no getters, so only "input" and "output" are named here.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class LayerNormNames extends DefaultInOutTensorsNames {
    public static final LayerNormNames INSTANCE = new LayerNormNames();

    protected LayerNormNames() {
    }
}
