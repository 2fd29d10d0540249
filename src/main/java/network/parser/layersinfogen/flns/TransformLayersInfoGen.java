/*
 * Binds FlnType.Transform to the generic layers-info generator under the name "Transform", with 0
 * as the third argument; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class TransformLayersInfoGen extends GenericLayersInfoGen  implements FlnLogic2LayersInfo {
    public TransformLayersInfoGen() {
        super(FlnType.Transform,"Transform", 0);
    }
}
