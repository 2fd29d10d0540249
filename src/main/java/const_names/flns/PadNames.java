/*
 * Adds nothing to the default "input" and "output" tensor names.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class PadNames extends DefaultInOutTensorsNames {
    public static final PadNames INSTANCE = new PadNames();

    protected PadNames() {
    }
}
