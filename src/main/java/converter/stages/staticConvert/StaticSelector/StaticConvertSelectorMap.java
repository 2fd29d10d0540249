/*
 * Builds a lookup table from each FlnType to the converter that prepares the static graph for that
 * type. The five types named Conv…QReluQ use IdentityStaticConvert, which rewrites the graph,
 * while the other types get the base StaticConverter, which keeps the graph as given. FlnType.NULL
 * is present with a null value. Every entry holds its own new instance, filled once in the
 * constructor.
 */
package converter.stages.staticConvert.StaticSelector;

import converter.stages.staticConvert.StaticConverter;
import converter.stages.staticConvert.identity.IdentityStaticConvert;

import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

public class StaticConvertSelectorMap {
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order of the puts in the
     * constructor.
     */
    private final Map<FlnType, StaticConverter> flnConvertSelectorMap = new LinkedHashMap<>();

    /**
     * Returns the live map, not a copy, so a caller that changes it changes the table for every
     * later lookup through this instance.
     */
    public Map<FlnType, StaticConverter> getFlnConvertSelectorMap() {
        return flnConvertSelectorMap;
    }

    /**
     * Fills 44 keys: 38 base converters, five identity converters and the null entry.
     */
    public StaticConvertSelectorMap(){
        // Each put creates a separate StaticConverter, so converters for different types share no
        // sbGraph state.
        flnConvertSelectorMap.put(FlnType.AvgPool, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.BinaryOp, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.BoxDecoding, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Broadcast, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Cast, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Concat, new StaticConverter());
        // These five types map to IdentityStaticConvert; ConvTranspose below does not and keeps
        // the base converter.
        flnConvertSelectorMap.put(FlnType.ConvOptQReluQ, new IdentityStaticConvert());
        flnConvertSelectorMap.put(FlnType.ConvGrQReluQ, new IdentityStaticConvert());
        flnConvertSelectorMap.put(FlnType.ConvGrOptQReluQ, new IdentityStaticConvert());
        flnConvertSelectorMap.put(FlnType.ConvQReluQ, new IdentityStaticConvert());
        flnConvertSelectorMap.put(FlnType.ConvDynQReluQ, new IdentityStaticConvert());
        flnConvertSelectorMap.put(FlnType.ConvTranspose, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Copy, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Exp, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.FullyConnected, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Gather, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.LayerNormalization, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.MaxPooling, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.NMS, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.NMSOBB, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.NonLinActFunc, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Output, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Placeholder, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Pad, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Reshape, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Resize, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Relu, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Prelu, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.ReluX, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Slice, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.SoftMax, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Transform, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Transpose, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.TransformPad, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.TransformRemoveSimd, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Reduce, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.ArgMax, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.BatchNorm, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.MatrixMul, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.TopK, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Stack, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.Unstack, new StaticConverter());
        flnConvertSelectorMap.put(FlnType.IspFormat,new StaticConverter());
        // get(FlnType.NULL) returns null just as a missing key does, but containsKey reports true,
        // so a null check on the returned converter covers both cases.
        flnConvertSelectorMap.put(FlnType.NULL, null);
    }
}
