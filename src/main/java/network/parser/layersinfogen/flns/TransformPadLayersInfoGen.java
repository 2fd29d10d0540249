/*
 * Binds FlnType.TransformPad to the generic layers-info generator, reusing the name "Transform"
 * and passing 0 as the third argument; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class TransformPadLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public TransformPadLayersInfoGen() {
        super(FlnType.TransformPad,"Transform", 0);
    }
}
