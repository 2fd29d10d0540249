/*
 * Registers the Resize FLN type with the shared generic layers-info generator under the name
 * "Resize"; all behaviour comes from GenericLayersInfoGen.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class ResizeBillinearLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    /**
     * Passed to the superclass as its third constructor argument.
     */
    static final public double MAX_MSE_RESIZE_BILINEAR = 4.7;

    public ResizeBillinearLayersInfoGen() {
        super(FlnType.Resize, "Resize", MAX_MSE_RESIZE_BILINEAR);
    }
}
