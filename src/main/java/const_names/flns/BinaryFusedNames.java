/*
 * Singleton naming three numbered inputs, "input0" to "input2"; the inherited getInputName still
 * gives "input" and the output stays "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class BinaryFusedNames extends DefaultInOutTensorsNames {
    public static final BinaryFusedNames INSTANCE = new BinaryFusedNames();

    protected BinaryFusedNames() {
    }

    public String getInput0Name() {
        return "input0";
    }

    public String getInput1Name() {
        return "input1";
    }

    public String getInput2Name() {
        return "input2";
    }
}
