/*
 * Configures the generic generator for standalone Relu nodes, passing 2.0 as the third argument,
 * where FullyConnectedLayersInfoGen uses 1.0 for a fused Relu.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class ReluLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    private static final double MAX_MSE_RELU = 2.0;

    public ReluLayersInfoGen() {
        super(FlnType.Relu, "Relu", MAX_MSE_RELU);
    }
}
