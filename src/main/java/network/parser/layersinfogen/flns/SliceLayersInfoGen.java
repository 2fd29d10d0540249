/*
 * Binds FlnType.Slice to the generic layers-info generator under the name "Slice", with 0 as the
 * third argument; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class SliceLayersInfoGen extends GenericLayersInfoGen  implements FlnLogic2LayersInfo {
    public SliceLayersInfoGen() {
        super(FlnType.Slice,"Slice", 0);
    }
}
