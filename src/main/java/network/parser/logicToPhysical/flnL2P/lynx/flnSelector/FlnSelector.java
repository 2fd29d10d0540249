/*
 * Builds the lynx table that maps each FLN type to its logic-to-physical handler. It starts from
 * the shared common table and then replaces or adds lynx entries. getHwDescName supplies the chip
 * key under which FlnSelectorMap stores this table.
 */
package network.parser.logicToPhysical.flnL2P.lynx.flnSelector;

import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvTransposeQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.FirstConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.MatrixMulL2P;
import network.parser.logicToPhysical.flnL2P.common.flnSelector.FlnL2PSelectorMap;
import network.parser.logicToPhysical.flnL2P.common.flnSelector.FlnSelectorChip;
import network.parser.logicToPhysical.flnL2P.lynx.FullConnectedL2P;

public class FlnSelector implements FlnSelectorChip {

    public static Map<FlnType, FlnLogic2Phy> getFlnSelectorMap() {
        Map<FlnType, FlnLogic2Phy> mapSelector = new LinkedHashMap<>();

        // Common entries go in first, so each put below overwrites any shared entry for the same
        // type while that type keeps its original position in the LinkedHashMap order.
        mapSelector.putAll(FlnL2PSelectorMap.flnL2PSelectorMap);
        mapSelector.put(FlnType.ConvQReluQ, new ConvQrQL2P());
        // FullyConnected maps to the lynx subclass, not the common one.
        mapSelector.put(FlnType.FullyConnected,new FullConnectedL2P());
        mapSelector.put(FlnType.ConvOptQReluQ, new FirstConvQrQL2P());
        mapSelector.put(FlnType.ConvGrQReluQ, new ConvGrQrQL2P());
        mapSelector.put(FlnType.ConvGrOptQReluQ, new ConvGrQrQL2P());
        mapSelector.put(FlnType.ConvTranspose, new ConvTransposeQrQL2P());
        mapSelector.put(FlnType.MatrixMul, new MatrixMulL2P());

        return mapSelector;
    }

    public static HwDescName getHwDescName() {
        return HwDescName.LYNX;
    }


}
