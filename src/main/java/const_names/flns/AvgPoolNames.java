/*
 * One shared instance adding no names, so its tensors stay "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class AvgPoolNames extends DefaultInOutTensorsNames {
    public static final AvgPoolNames INSTANCE = new AvgPoolNames();

    protected AvgPoolNames() {
    }
}
