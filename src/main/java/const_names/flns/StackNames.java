package const_names.flns;

import const_names.DefaultInOutTensorsNames;

/**
 * The inputs are named by the input name and their index: input0, input1, ...
 */
public class StackNames extends DefaultInOutTensorsNames {
    public static final StackNames INSTANCE = new StackNames();

    protected StackNames() {
    }
}
