package network.parser.nw;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dsp.common.enums.FlnType;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * Validation and layers info run for every FLN of a network, so each FLN type of a job needs an
 * entry in both selector maps.
 */
class FlnSelectorMapTest {

    @Test
    void everyJobFlnTypeHasAValidationAndALayersInfoGenerator() {
        for (FlnType flnType : EnumSet.range(FlnType.Placeholder, FlnType.NMSOBB)) {
            if (flnType == FlnType.BNR || flnType == FlnType.BinaryFused) {
                continue;
            }
            assertNotNull(FlnSelectorMap.getFlnValidationByType(flnType), flnType.name());
            assertNotNull(FlnSelectorMap.getFlnLogic2LayersInfoByType(flnType), flnType.name());
        }
    }
}
