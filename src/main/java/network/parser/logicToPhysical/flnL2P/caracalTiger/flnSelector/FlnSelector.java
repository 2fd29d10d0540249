/*
 * Builds the map from layer type to converter for the Caracal and Tiger chips. getFlnSelectorMap
 * copies the common selector map, then puts chip-specific converters. A put on a key already
 * present replaces its converter but keeps its LinkedHashMap position, while new keys are
 * appended. Each call returns a fresh map holding new converter instances.
 */
package network.parser.logicToPhysical.flnL2P.caracalTiger.flnSelector;

import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.caracalTiger.FullConnectedL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvDynQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvTransposeQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.FirstConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.MatrixMulL2P;
import network.parser.logicToPhysical.flnL2P.common.flnSelector.FlnL2PSelectorMap;
import network.parser.logicToPhysical.flnL2P.common.flnSelector.FlnSelectorChip;

public abstract class FlnSelector implements FlnSelectorChip {
    
    public static Map<FlnType, FlnLogic2Phy> getFlnSelectorMap() {
        Map<FlnType, FlnLogic2Phy> mapSelector = new LinkedHashMap<>();
        // Copied first so the puts below override any common entry of the same type.
        mapSelector.putAll(FlnL2PSelectorMap.flnL2PSelectorMap);
        mapSelector.put(FlnType.ConvQReluQ, new ConvQrQL2P());
        mapSelector.put(FlnType.ConvDynQReluQ, new ConvDynQrQL2P());
        // FullyConnected uses the caracalTiger subclass, while the other converters here come from
        // the common package.
        mapSelector.put(FlnType.FullyConnected, new FullConnectedL2P());
        mapSelector.put(FlnType.ConvOptQReluQ, new FirstConvQrQL2P());
        mapSelector.put(FlnType.ConvGrQReluQ, new ConvGrQrQL2P());
        mapSelector.put(FlnType.ConvTranspose, new ConvTransposeQrQL2P());
        mapSelector.put(FlnType.MatrixMul, new MatrixMulL2P());
        
        return mapSelector;
    }
}
