/*
 * Singleton that overrides both inherited names, so the FLN's tensors are "ifmap" and "ofmap"
 * rather than "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

/**
 * Its consts are "gamma" and "beta".
 */
public class BatchNormName extends DefaultInOutTensorsNames {
    public static final BatchNormName INSTANCE = new BatchNormName();

    protected BatchNormName() {
    }

    @Override
    public String getInputName() {
        return "ifmap";
    }

    @Override
    public String getOutputName() {
        return "ofmap";
    }
}
