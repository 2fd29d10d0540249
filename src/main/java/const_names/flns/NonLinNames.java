/*
 * No overrides or additions: getInputName gives "input", getOutputName gives "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class NonLinNames extends DefaultInOutTensorsNames {
    public static final NonLinNames INSTANCE = new NonLinNames();

    protected NonLinNames() {
    }
}
