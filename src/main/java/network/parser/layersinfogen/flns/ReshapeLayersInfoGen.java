/*
 * Configures the generic generator for reshape nodes, with layer name "Reshape" and 0.0 as its
 * third argument.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class ReshapeLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public ReshapeLayersInfoGen() {
        super(FlnType.Reshape, "Reshape", 0.0);
    }
}
