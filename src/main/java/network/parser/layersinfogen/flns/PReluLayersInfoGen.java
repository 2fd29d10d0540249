/*
 * Configures the generic generator for PRelu nodes and replaces its comparison with a fixed LSB
 * limit chosen by input width.
 */
package network.parser.layersinfogen.flns;

import const_names.flns.NonLinNames;

import dsp.common.enums.FlnType;
import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.logic.FlnInfoLogic;

import java.util.Optional;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;

public class PReluLayersInfoGen extends GenericLayersInfoGen implements FlnLogic2LayersInfo {
    private static final double MAX_MSE_PRELU = 1.0;
    private static final double MAX_MSE_PRELU_16BIT = 3.0;

    public PReluLayersInfoGen() {
        super(FlnType.Prelu, "PRelu");
    }

    @Override
    protected Optional<CompareDetails> lsbMaxCompare(FlnInfoLogic flnLogicInfo) {
        // Looks up the input under the non-linear input name; a 16-bit input allows 3.0 LSBs, and
        // any other width allows 1.0.
        double maxError = flnLogicInfo.getInput(NonLinNames.INSTANCE.getInputName()).getNBits() == 16 ?
                MAX_MSE_PRELU_16BIT : MAX_MSE_PRELU;

        return  Optional.of(new CompareDetails(CompareDetails.CompareType.LSB_MAX, maxError));
    }
}
