/*
 * Binds FlnType.Unstack to the generic layers-info generator under the name "Unstack", with 2 as
 * the third argument; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class UnstackLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public UnstackLayersInfoGen() {
        super(FlnType.Unstack,"Unstack",2);
    }
}
