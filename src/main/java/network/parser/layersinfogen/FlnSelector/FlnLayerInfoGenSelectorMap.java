/*
 * Builds, once when the class is loaded, a static table from FlnType to the object that turns a
 * logic-model FLN into layers info. Types with behaviour of their own map to a dedicated generator
 * class, while the rest go through the two generic helpers at the end, which wrap a new
 * GenericLayersInfoGen in a method reference carrying a layer name and, for some, an error bound
 * in bits. The static block fills the map in a fixed order that the LinkedHashMap keeps for
 * iteration. FlnType.NULL is put with a null value, so it is present as a key but has no
 * generator.
 */
package network.parser.layersinfogen.FlnSelector;

import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.layersinfogen.GenericLayersInfoGen;
import network.parser.layersinfogen.flns.ConvQrQLayersInfoGen;
import network.parser.layersinfogen.flns.FullyConnectedLayersInfoGen;
import network.parser.layersinfogen.flns.GatherLayersInfoGen;
import network.parser.layersinfogen.flns.IspFormatLayersInfoGen;
import network.parser.layersinfogen.flns.LayerNormalizationLayersInfoGen;
import network.parser.layersinfogen.flns.MatrixMulLayersInfoGen;
import network.parser.layersinfogen.flns.MaxPoolingLayersInfoGen;
import network.parser.layersinfogen.flns.NMSLayersInfoGen;
import network.parser.layersinfogen.flns.NMSOBBLayersInfoGen;
import network.parser.layersinfogen.flns.NonLinLayersInfoGen;
import network.parser.layersinfogen.flns.PReluLayersInfoGen;
import network.parser.layersinfogen.flns.PadLayersInfoGen;
import network.parser.layersinfogen.flns.PlaceHolderLayersInfoGen;
import network.parser.layersinfogen.flns.ReduceOpLayersInfoGen;
import network.parser.layersinfogen.flns.ReluLayersInfoGen;
import network.parser.layersinfogen.flns.ReshapeLayersInfoGen;
import network.parser.layersinfogen.flns.ResizeBillinearLayersInfoGen;
import network.parser.layersinfogen.flns.SliceLayersInfoGen;
import network.parser.layersinfogen.flns.SoftmaxLayersInfoGen;
import network.parser.layersinfogen.flns.StackLayersInfoGen;
import network.parser.layersinfogen.flns.TopKLayersInfoGen;
import network.parser.layersinfogen.flns.TransformLayersInfoGen;
import network.parser.layersinfogen.flns.TransformPadLayersInfoGen;
import network.parser.layersinfogen.flns.TransformRemoveSimdLayersInfoGen;
import network.parser.layersinfogen.flns.UnstackLayersInfoGen;

/**
 * Registry from each FlnType to its layers info generator, created once at class load. Types
 * without a generator of their own get a GenericLayersInfoGen: one layer named after the type,
 * with a 0 error bound for the types that only move data.
 */
public class FlnLayerInfoGenSelectorMap {

    /**
     * Public and mutable, so entries put by the static block can be replaced or removed by other
     * code at run time. A get returns null both for FlnType.NULL and for any type never put here,
     * so a caller that must tell those two cases apart has to use containsKey.
     */
    public static final Map<FlnType, FlnLogic2LayersInfo> flnLayersInfoGenSelectorMap = new LinkedHashMap<>();

    static {
        // Each generator put here is one instance, built once by the static block and then shared
        // by every FLN of its type for the life of the program.
        flnLayersInfoGenSelectorMap.put(FlnType.Placeholder, new PlaceHolderLayersInfoGen());
        // The third argument is the error bound in bits. Besides Output, the generic entries with
        // 0.0 are Copy, Transpose, Concat, Broadcast and ArgMax; ReluX gets 2.0.
        flnLayersInfoGenSelectorMap.put(FlnType.Output, generic(FlnType.Output, "Output", 0.0));
        flnLayersInfoGenSelectorMap.put(FlnType.Relu, new ReluLayersInfoGen());
        // ReluX is a Relu layer with its own FlnType and the Relu bound.
        flnLayersInfoGenSelectorMap.put(FlnType.ReluX, generic(FlnType.ReluX, "Relu", 2.0));
        flnLayersInfoGenSelectorMap.put(FlnType.Prelu, new PReluLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.NonLinActFunc, new NonLinLayersInfoGen());
        // Called without a bound, so the default of the two-argument GenericLayersInfoGen
        // constructor applies. The same holds for Cast, AvgPool, BatchNorm, BNR, BinaryOp,
        // BinaryFused and BoxDecoding.
        flnLayersInfoGenSelectorMap.put(FlnType.Exp, generic(FlnType.Exp, "Exp"));
        flnLayersInfoGenSelectorMap.put(FlnType.Cast, generic(FlnType.Cast, "Cast"));
        flnLayersInfoGenSelectorMap.put(FlnType.Copy, generic(FlnType.Copy, "Copy", 0.0));
        flnLayersInfoGenSelectorMap.put(FlnType.Reshape, new ReshapeLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Transform, new TransformLayersInfoGen());
        // Transpose shares the "Transform" layer name, like TransformPad and TransformRemoveSimd.
        flnLayersInfoGenSelectorMap.put(FlnType.Transpose, generic(FlnType.Transpose, "Transform", 0.0));
        flnLayersInfoGenSelectorMap.put(FlnType.TransformPad, new TransformPadLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.TransformRemoveSimd, new TransformRemoveSimdLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Slice, new SliceLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Concat, generic(FlnType.Concat, "Concat", 0.0));
        flnLayersInfoGenSelectorMap.put(FlnType.Stack, new StackLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Unstack, new UnstackLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Broadcast, generic(FlnType.Broadcast, "Broadcast", 0.0));
        flnLayersInfoGenSelectorMap.put(FlnType.Pad, new PadLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Gather, new GatherLayersInfoGen());
        // Every conv type gets its own instance: exec keeps the fln type in a field.
        flnLayersInfoGenSelectorMap.put(FlnType.ConvQReluQ, new ConvQrQLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.ConvOptQReluQ, new ConvQrQLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.ConvGrQReluQ, new ConvQrQLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.ConvDynQReluQ, new ConvQrQLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.ConvTranspose, new ConvQrQLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.ConvGrOptQReluQ, new ConvQrQLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.FullyConnected, new FullyConnectedLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.MatrixMul, new MatrixMulLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.AvgPool, generic(FlnType.AvgPool, "AvgPool"));
        flnLayersInfoGenSelectorMap.put(FlnType.MaxPooling, new MaxPoolingLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.BatchNorm, generic(FlnType.BatchNorm, "BatchNorm"));
        flnLayersInfoGenSelectorMap.put(FlnType.BNR, generic(FlnType.BNR, "BNR"));
        flnLayersInfoGenSelectorMap.put(FlnType.LayerNormalization, new LayerNormalizationLayersInfoGen());
        // Reduce has a dedicated generator here, while the validation table pairs the same type
        // with ReduceSumValidation.
        flnLayersInfoGenSelectorMap.put(FlnType.Reduce, new ReduceOpLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.SoftMax, new SoftmaxLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.BinaryOp, generic(FlnType.BinaryOp, "BinaryOp"));
        flnLayersInfoGenSelectorMap.put(FlnType.BinaryFused, generic(FlnType.BinaryFused, "BinaryFused"));
        flnLayersInfoGenSelectorMap.put(FlnType.ArgMax, generic(FlnType.ArgMax, "ArgMax", 0.0));
        flnLayersInfoGenSelectorMap.put(FlnType.TopK, new TopKLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.Resize, new ResizeBillinearLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.IspFormat, new IspFormatLayersInfoGen());
        flnLayersInfoGenSelectorMap.put(FlnType.BoxDecoding, generic(FlnType.BoxDecoding, "BoxDecoding"));
        flnLayersInfoGenSelectorMap.put(FlnType.NMS, new NMSLayersInfoGen());
        // NMSOBB is the last type with a generator; the NULL key after it is the only one mapped
        // to null.
        flnLayersInfoGenSelectorMap.put(FlnType.NMSOBB, new NMSOBBLayersInfoGen());
        // FlnTypes without layers info
        flnLayersInfoGenSelectorMap.put(FlnType.NULL, null);
    }

    /**
     * Creates a new GenericLayersInfoGen at each call and returns its exec method as a
     * FlnLogic2LayersInfo. Every generic entry therefore has its own generator object, which holds
     * the FlnType and layer name given here. The error bound is left to the two-argument
     * constructor of that class.
     */
    private static FlnLogic2LayersInfo generic(FlnType flnType, String layerType) {
        return new GenericLayersInfoGen(flnType, layerType)::exec;
    }

    /**
     * Same as the two-argument helper, but the given maxErrorInBits goes to the constructor
     * unchanged. Nothing here checks the bound against the layer type, so an entry's bound is
     * whatever is written at its put.
     */
    private static FlnLogic2LayersInfo generic(FlnType flnType, String layerType, double maxErrorInBits) {
        return new GenericLayersInfoGen(flnType, layerType, maxErrorInBits)::exec;
    }
}
