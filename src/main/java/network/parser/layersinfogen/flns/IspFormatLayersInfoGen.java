/*
 * Configures the generic generator for ISP format nodes, with layer name "ISP" and 0.0 as its
 * third argument; all behavior is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class IspFormatLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public IspFormatLayersInfoGen() {
        super(FlnType.IspFormat, "ISP", 0.0);
    }
}
