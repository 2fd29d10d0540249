/*
 * Binds FlnType.SoftMax to the generic layers-info generator under the name "Softmax", passing
 * MAX_MSE_SOFTMAX as the third argument; all logic is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class SoftmaxLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    static final public double MAX_MSE_SOFTMAX = 3.5;

    public SoftmaxLayersInfoGen() {
        super(FlnType.SoftMax,"Softmax", MAX_MSE_SOFTMAX);
    }
}
