/*
 * Singleton naming two numbered inputs, "input0" and "input1", and the names "input0Exp" and
 * "input1Exp" that go with each; the output stays "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class BinaryNames extends DefaultInOutTensorsNames {
    public static final BinaryNames INSTANCE = new BinaryNames();

    protected BinaryNames() {
    }

    public String getInput0Name() {
        return "input0";
    }

    public String getInput1Name() {
        return "input1";
    }

    public String getInput0ExpName() {
        return "input0Exp";
    }

    public String getInput1ExpName() {
        return "input1Exp";
    }
}
