/*
 * Binds FlnType.Stack to the generic layers-info generator under the name "Stack" through its
 * two-argument constructor; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class StackLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public StackLayersInfoGen() {
        super(FlnType.Stack,"Stack");
    }
}
