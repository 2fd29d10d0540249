/*
 * Shared singleton naming the FLN's tensors "input" and "output", as inherited, plus its "axis"
 * param.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class ArgmaxNames extends DefaultInOutTensorsNames {
    public static final ArgmaxNames INSTANCE = new ArgmaxNames();

    protected ArgmaxNames() {
    }

    public String getAxisName() {
        return "axis";
    }
}
