/*
 * Holds the per-chip table of FLN logic-to-physical handlers and offers lookups by FLN type into
 * it and into the converter, static converter, validation and layers-info tables.
 * FlnSelectorMapInit must run before getFlnL2PByType, which picks the table for
 * ChipManager.chipName.
 */
package network.parser.nw;

import converter.stages.fln.FlnConverter;
import converter.stages.fln.FlnSelector.FlnConvertSelectorMap;
import converter.stages.staticConvert.StaticConverter;
import converter.stages.staticConvert.StaticSelector.StaticConvertSelectorMap;

import dsp.common.chip.ChipManager;
import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.FlnSelector.FlnLayerInfoGenSelectorMap;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.caracalTiger.flnSelector.FlnSelector;
import network.parser.logicToPhysical.flnL2P.caracalTiger.flnSelector.FlnSelectorCaracal;
import network.parser.logicToPhysical.flnL2P.caracalTiger.flnSelector.FlnSelectorTiger;
import network.parser.validation.FlnValidation;
import network.parser.validation.flnsValidation.FlnSelector.FlnValidationSelectorMap;

public class FlnSelectorMap {
    public static final Map<HwDescName, Map<FlnType, FlnLogic2Phy>> l2pMapSelector = new LinkedHashMap<HwDescName, Map<FlnType, FlnLogic2Phy>>();

    public static void FlnSelectorMapInit() {
        // Caracal and Tiger both take their table from the caracalTiger FlnSelector, while lynx
        // gets its own; calling init again replaces each chip's entry.
        l2pMapSelector.put(FlnSelectorCaracal.getHwDescName(), FlnSelector.getFlnSelectorMap());
        l2pMapSelector.put(FlnSelectorTiger.getHwDescName(), FlnSelector.getFlnSelectorMap());
        l2pMapSelector.put(network.parser.logicToPhysical.flnL2P.lynx.flnSelector.FlnSelector.getHwDescName(), network.parser.logicToPhysical.flnL2P.lynx.flnSelector.FlnSelector.getFlnSelectorMap());
    }

    public static FlnLogic2Phy getFlnL2PByType(FlnType flnType) {

        // If the current chip has no table, the first get returns null and the chained call throws
        // NullPointerException; a type missing from the table yields null.
        return l2pMapSelector.get(ChipManager.chipName).get(flnType);
    }

    public static FlnConverter getFlnConverterByType(FlnType flnType, int nBits) {
        // A new selector object is built on every call, with nBits passed through.
        return (new FlnConvertSelectorMap().getFlnConverter(flnType, nBits));
    }

    public static StaticConverter getStaticConverterByType(FlnType flnType) {
        // The stored value is cast to StaticConverter; a type missing from the map returns null.
        return (StaticConverter) (new StaticConvertSelectorMap().getFlnConvertSelectorMap().get(flnType));
    }

    public static FlnValidation getFlnValidationByType(FlnType flnType) {
        return FlnValidationSelectorMap.flnValidationSelectorMap.get(flnType);
    }

    public static FlnLogic2LayersInfo getFlnLogic2LayersInfoByType(FlnType flnType) {
        return FlnLayerInfoGenSelectorMap.flnLayersInfoGenSelectorMap.get(flnType);
    }
}
