/*
 * Shared instance that neither overrides nor adds names, keeping "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class TransformPadNames extends DefaultInOutTensorsNames {
    public static final TransformPadNames INSTANCE = new TransformPadNames();

    protected TransformPadNames() {
    }
}
