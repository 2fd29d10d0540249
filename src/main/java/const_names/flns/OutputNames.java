/*
 * Shared instance reusing the default "input" and "output" names with no change.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class OutputNames extends DefaultInOutTensorsNames {
    public static final OutputNames INSTANCE = new OutputNames();

    protected OutputNames() {
    }
}
