/*
 * Shared instance that keeps the inherited "input" and "output" unchanged.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class CastNames extends DefaultInOutTensorsNames {
    public static final CastNames INSTANCE = new CastNames();

    protected CastNames() {
    }
}
