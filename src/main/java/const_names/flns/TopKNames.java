/*
 * Keeps only the inherited "input" and "output" tensor names.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class TopKNames extends DefaultInOutTensorsNames {
    public static final TopKNames INSTANCE = new TopKNames();

    protected TopKNames() {
    }
}
