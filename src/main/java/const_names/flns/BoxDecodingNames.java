/*
 * Shared instance with no names of its own; it keeps "input" and "output".
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class BoxDecodingNames extends DefaultInOutTensorsNames {
    public static final BoxDecodingNames INSTANCE = new BoxDecodingNames();

    protected BoxDecodingNames() {
    }
}
