/*
 * Binds FlnType.TopK to the generic layers-info generator under the name "TopK", with 0 as the
 * third argument; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class TopKLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public TopKLayersInfoGen() {
        super(FlnType.TopK,"TopK", 0);
    }
}
