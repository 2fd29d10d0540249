/*
 * Configures the generic generator for pad nodes, with layer name "Pad" and 0.0 as its third
 * argument.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class PadLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public PadLayersInfoGen() {
        super(FlnType.Pad,"Pad",0.0);
    }
}
