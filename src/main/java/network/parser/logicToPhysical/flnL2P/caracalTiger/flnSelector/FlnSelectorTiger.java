/*
 * Ties the shared Caracal/Tiger selector to the TIGER hardware description.
 */
package network.parser.logicToPhysical.flnL2P.caracalTiger.flnSelector;

import dsp.common.chip.HwDescName;

public class FlnSelectorTiger extends FlnSelector{
    public static HwDescName getHwDescName() {
        return HwDescName.TIGER;
    }
}
