/*
 * Declares two static defaults, an empty LinkedHashMap that is new on each call and
 * HwDescName.UNDEFINED; static interface methods are not inherited, so they must be called through
 * FlnSelectorChip.
 */
package network.parser.logicToPhysical.flnL2P.common.flnSelector;

import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.logicToPhysical.FlnLogic2Phy;

public interface FlnSelectorChip {

    static Map<FlnType, FlnLogic2Phy> getFlnSelectorMap() {
        return new LinkedHashMap<>();
    }

    static HwDescName getHwDescName() {
        return HwDescName.UNDEFINED;
    }
}
