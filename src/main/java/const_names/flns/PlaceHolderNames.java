/*
 * Shared instance whose only names are the inherited "input" and "output" ones.
 */
package const_names.flns;

import const_names.DefaultInOutTensorsNames;

public class PlaceHolderNames extends DefaultInOutTensorsNames {
    public static final PlaceHolderNames INSTANCE = new PlaceHolderNames();

    protected PlaceHolderNames() {
    }
}
