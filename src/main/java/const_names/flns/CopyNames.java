/*
 * Adds and overrides nothing; the names stay "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class CopyNames extends DefaultInOutTensorsNames {
    public static final CopyNames INSTANCE = new CopyNames();

    protected CopyNames() {
    }
}
