/*
 * Configures the generic generator for matrix multiply nodes with layer name "MatrixMul" through
 * its two-argument constructor; all behavior is inherited.
 */
package network.parser.layersinfogen.flns;

import dsp.common.enums.FlnType;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class MatrixMulLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    public MatrixMulLayersInfoGen() {
        super(FlnType.MatrixMul, "MatrixMul");
    }
}
