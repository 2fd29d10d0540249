package const_names.flns;

import const_names.DefaultInOutTensorsNames;

/**
 * The outputs are named by the output name and their index: output0, output1, ...
 */
public class UnstackNames extends DefaultInOutTensorsNames {
    public static final UnstackNames INSTANCE = new UnstackNames();

    protected UnstackNames() {
    }
}
