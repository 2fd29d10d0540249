/*
 * Configures the generic generator for placeholder nodes, with layer name "Placeholder" and 0.0 as
 * its third argument.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class PlaceHolderLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public PlaceHolderLayersInfoGen() {
        super(FlnType.Placeholder,"Placeholder", 0.0);
    }
}
