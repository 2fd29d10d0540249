package const_names.flns;

import const_names.DefaultInOutTensorsNames;

/**
 * The inputs are named by the input name and their index: input0, input1, ...
 */
public class ConcatNames extends DefaultInOutTensorsNames {
    public static final ConcatNames INSTANCE = new ConcatNames();

    protected ConcatNames() {
    }
}
