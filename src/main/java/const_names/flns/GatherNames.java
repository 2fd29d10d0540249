/*
 * Shared instance with the inherited "input" and "output" names plus an "axis" param name.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class GatherNames extends DefaultInOutTensorsNames {
    public static final GatherNames INSTANCE = new GatherNames();

    protected GatherNames() {
    }

    public String getAxisName() {
        return "axis";
    }
}
