/*
 * Keeps the inherited "input" and "output" names and adds none.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class ReluNames extends DefaultInOutTensorsNames {
    public static final ReluNames INSTANCE = new ReluNames();

    protected ReluNames() {
    }
}
