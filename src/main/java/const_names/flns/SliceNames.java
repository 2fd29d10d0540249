/*
 * Adds no names of its own beyond the default "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class SliceNames extends DefaultInOutTensorsNames {
    public static final SliceNames INSTANCE = new SliceNames();

    protected SliceNames() {
    }
}
