package network.parser.nw;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import dsp.common.enums.FlnType;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * Test mode builds layers info for every FLN of a network, so each FLN type of a job needs an
 * entry in the layers info selector map. Conversions outside test mode do not look it up.
 */
class FlnSelectorMapTest {

    @Test
    void everyJobFlnTypeHasALayersInfoGenerator() {
        for (FlnType flnType : EnumSet.range(FlnType.Placeholder, FlnType.NMSOBB)) {
            if (flnType == FlnType.BNR || flnType == FlnType.BinaryFused) {
                continue;
            }
            assertNotNull(FlnSelectorMap.getFlnLogic2LayersInfoByType(flnType), flnType.name());
        }
    }
}
