/*
 * Builds one static lookup table that maps each operation type to a single shared converter
 * instance, filled once by the static initializer when the class is first loaded. Callers fetch
 * the converter for a node by its FlnType, so every lookup of a type gets the same object and any
 * state that object keeps is shared across lookups. The table is public and mutable, and its
 * iteration order is the order of the puts below.
 */
package network.parser.logicToPhysical.flnL2P.common.flnSelector;

import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.StackL2P;
import network.parser.logicToPhysical.flnL2P.UnstackL2P;
import network.parser.logicToPhysical.flnL2P.common.BatchNormOptL2P;
import network.parser.logicToPhysical.flnL2P.common.DArgMaxL2P;
import network.parser.logicToPhysical.flnL2P.common.DAvgPoolingL2P;
import network.parser.logicToPhysical.flnL2P.common.DBinaryOpL2P;
import network.parser.logicToPhysical.flnL2P.common.DBoxDecodeL2p;
import network.parser.logicToPhysical.flnL2P.common.DBroadcastL2P;
import network.parser.logicToPhysical.flnL2P.common.DCastL2P;
import network.parser.logicToPhysical.flnL2P.common.DConcatL2P;
import network.parser.logicToPhysical.flnL2P.common.DCopyL2P;
import network.parser.logicToPhysical.flnL2P.common.DExpL2P;
import network.parser.logicToPhysical.flnL2P.common.DGatherL2P;
import network.parser.logicToPhysical.flnL2P.common.DLayerNormalizationL2P;
import network.parser.logicToPhysical.flnL2P.common.DNonLinActFuncL2P;
import network.parser.logicToPhysical.flnL2P.common.DPReluL2P;
import network.parser.logicToPhysical.flnL2P.common.DReluL2P;
import network.parser.logicToPhysical.flnL2P.common.DReluXL2P;
import network.parser.logicToPhysical.flnL2P.common.DReshapeL2P;
import network.parser.logicToPhysical.flnL2P.common.DResizeBilinearL2P;
import network.parser.logicToPhysical.flnL2P.common.DSliceL2P;
import network.parser.logicToPhysical.flnL2P.common.DSoftMaxL2P;
import network.parser.logicToPhysical.flnL2P.common.DTopKL2P;
import network.parser.logicToPhysical.flnL2P.common.IspFormatL2P;
import network.parser.logicToPhysical.flnL2P.common.MaxPoolingL2P;
import network.parser.logicToPhysical.flnL2P.common.NmsL2P;
import network.parser.logicToPhysical.flnL2P.common.NmsObbL2P;
import network.parser.logicToPhysical.flnL2P.common.OutputL2P;
import network.parser.logicToPhysical.flnL2P.common.PadL2P;
import network.parser.logicToPhysical.flnL2P.common.PlaceHolderL2P;
import network.parser.logicToPhysical.flnL2P.common.ReduceSumL2P;
import network.parser.logicToPhysical.flnL2P.common.TransformL2P;
import network.parser.logicToPhysical.flnL2P.common.TransformPadL2P;
import network.parser.logicToPhysical.flnL2P.common.TransformRemoveSimdL2P;
import network.parser.logicToPhysical.flnL2P.common.TransposeL2P;

public class FlnL2PSelectorMap {

    // general map is static
    public static final Map<FlnType, FlnLogic2Phy> flnL2PSelectorMap = new LinkedHashMap<>();

    static {
        // Each put creates exactly one converter object at class-load time, and that object serves
        // every node of its type for the life of the map.
        flnL2PSelectorMap.put(FlnType.AvgPool, new DAvgPoolingL2P());
        flnL2PSelectorMap.put(FlnType.BinaryOp, new DBinaryOpL2P());
        flnL2PSelectorMap.put(FlnType.BoxDecoding, new DBoxDecodeL2p());
        flnL2PSelectorMap.put(FlnType.Broadcast, new DBroadcastL2P());
        flnL2PSelectorMap.put(FlnType.Cast, new DCastL2P());
        flnL2PSelectorMap.put(FlnType.Concat, new DConcatL2P());
        flnL2PSelectorMap.put(FlnType.Copy, new DCopyL2P());
        flnL2PSelectorMap.put(FlnType.Gather, new DGatherL2P());
        flnL2PSelectorMap.put(FlnType.LayerNormalization, new DLayerNormalizationL2P());
        // Converter class names are not uniform (some carry a D prefix and some do not), so look
        // up a type's converter here rather than deriving it from the type's name.
        flnL2PSelectorMap.put(FlnType.MaxPooling, new MaxPoolingL2P());
        flnL2PSelectorMap.put(FlnType.NMS, new NmsL2P());
        flnL2PSelectorMap.put(FlnType.NMSOBB, new NmsObbL2P());
        flnL2PSelectorMap.put(FlnType.NonLinActFunc, new DNonLinActFuncL2P());
        flnL2PSelectorMap.put(FlnType.Output, new OutputL2P());
        flnL2PSelectorMap.put(FlnType.Placeholder, new PlaceHolderL2P());
        flnL2PSelectorMap.put(FlnType.Pad, new PadL2P());
        flnL2PSelectorMap.put(FlnType.Reshape, new DReshapeL2P());
        // Every Resize node goes to the bilinear converter; this table has no second Resize entry
        // to choose by mode.
        flnL2PSelectorMap.put(FlnType.Resize, new DResizeBilinearL2P());
        flnL2PSelectorMap.put(FlnType.Relu, new DReluL2P());
        flnL2PSelectorMap.put(FlnType.Prelu, new DPReluL2P());
        flnL2PSelectorMap.put(FlnType.ReluX, new DReluXL2P());
        flnL2PSelectorMap.put(FlnType.Slice, new DSliceL2P());
        flnL2PSelectorMap.put(FlnType.SoftMax, new DSoftMaxL2P());
        flnL2PSelectorMap.put(FlnType.Transform, new TransformL2P());
        flnL2PSelectorMap.put(FlnType.Transpose, new TransposeL2P());
        flnL2PSelectorMap.put(FlnType.TransformPad, new TransformPadL2P());
        flnL2PSelectorMap.put(FlnType.TransformRemoveSimd, new TransformRemoveSimdL2P());
        // The generic Reduce type is bound to the sum converter, so any other reduce kind reaching
        // this table still gets ReduceSumL2P.
        flnL2PSelectorMap.put(FlnType.Reduce, new ReduceSumL2P());
        flnL2PSelectorMap.put(FlnType.ArgMax, new DArgMaxL2P());
        flnL2PSelectorMap.put(FlnType.BatchNorm, new BatchNormOptL2P());
        flnL2PSelectorMap.put(FlnType.TopK, new DTopKL2P());
        // Stack and Unstack converters are imported from the parent flnL2P package, not from
        // common like the others.
        flnL2PSelectorMap.put(FlnType.Stack, new StackL2P());
        flnL2PSelectorMap.put(FlnType.Unstack, new UnstackL2P());
        flnL2PSelectorMap.put(FlnType.Exp, new DExpL2P());
        flnL2PSelectorMap.put(FlnType.IspFormat, new IspFormatL2P());
        // NULL is stored with a null value, so get returns null both here and for any type that
        // was never registered; only containsKey tells these two cases apart.
        flnL2PSelectorMap.put(FlnType.NULL, null);
    }
}
