/*
 * Builds, once when the class is loaded, a static table from FlnType to the validator run on FLNs
 * of that type. Each entry is a separate instance created here, even where types share a class.
 * ReluValidation serves Relu, ReluX and Prelu. ConvQReluQValidation serves ConvQReluQ and, built
 * with its type, ConvDynQReluQ. ConvGrQReluQValidation serves both group conv types, and the base
 * FlnValidation serves six types. The keys and their order match the layers-info table in
 * FlnLayerInfoGenSelectorMap, so a type added to one table has no counterpart in the other until
 * it is added there too. NULL is put with a null value in both tables.
 */
package network.parser.validation.flnsValidation.FlnSelector;

import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

import network.parser.validation.FlnValidation;
import network.parser.validation.flnsValidation.ArgMaxValidation;
import network.parser.validation.flnsValidation.AvgPoolValidation;
import network.parser.validation.flnsValidation.BatchNormValidation;
import network.parser.validation.flnsValidation.BinaryFusedValidation;
import network.parser.validation.flnsValidation.BinaryOpValidation;
import network.parser.validation.flnsValidation.BnrValidation;
import network.parser.validation.flnsValidation.BoxDecodeValidation;
import network.parser.validation.flnsValidation.BroadcastValidation;
import network.parser.validation.flnsValidation.CastValidation;
import network.parser.validation.flnsValidation.ConcatValidation;
import network.parser.validation.flnsValidation.ConvGrQReluQValidation;
import network.parser.validation.flnsValidation.ConvQReluQValidation;
import network.parser.validation.flnsValidation.ConvTransposeQReluQValidation;
import network.parser.validation.flnsValidation.CopyValidation;
import network.parser.validation.flnsValidation.ExpValidation;
import network.parser.validation.flnsValidation.FirstConvQReluQValidation;
import network.parser.validation.flnsValidation.FullyConnectedValidation;
import network.parser.validation.flnsValidation.GatherValidation;
import network.parser.validation.flnsValidation.IspFormatValidation;
import network.parser.validation.flnsValidation.LayerNormalizationValidation;
import network.parser.validation.flnsValidation.MatrixMulValidation;
import network.parser.validation.flnsValidation.MaxPoolingValidation;
import network.parser.validation.flnsValidation.NMSOBBValidation;
import network.parser.validation.flnsValidation.NMSValidation;
import network.parser.validation.flnsValidation.NonLinActFuncValidation;
import network.parser.validation.flnsValidation.OutputValidation;
import network.parser.validation.flnsValidation.PadValidation;
import network.parser.validation.flnsValidation.PlaceHolderValidation;
import network.parser.validation.flnsValidation.ReduceSumValidation;
import network.parser.validation.flnsValidation.ReluValidation;
import network.parser.validation.flnsValidation.ReshapeValidation;
import network.parser.validation.flnsValidation.ResizeBilinearValidation;
import network.parser.validation.flnsValidation.SliceValidation;
import network.parser.validation.flnsValidation.SoftMaxValidation;
import network.parser.validation.flnsValidation.StackValidation;

/**
 * Registry from each FlnType to the validator of its flns, created once at class load. Types with
 * no checks of their own get the base FlnValidation (descriptor and overlap checks only).
 */
public class FlnValidationSelectorMap {

    /**
     * Public and mutable, like the layers-info table. A get gives null both for FlnType.NULL and
     * for any type not put here. Each validator is shared by every FLN of its type, so any state a
     * validator keeps in fields carries over from one FLN to the next.
     */
    public static final Map<FlnType, FlnValidation> flnValidationSelectorMap = new LinkedHashMap<>();

    static {
        flnValidationSelectorMap.put(FlnType.Placeholder, new PlaceHolderValidation());
        flnValidationSelectorMap.put(FlnType.Output, new OutputValidation());
        // Relu, ReluX and Prelu share the relu names.
        flnValidationSelectorMap.put(FlnType.Relu, new ReluValidation());
        flnValidationSelectorMap.put(FlnType.ReluX, new ReluValidation());
        flnValidationSelectorMap.put(FlnType.Prelu, new ReluValidation());
        flnValidationSelectorMap.put(FlnType.NonLinActFunc, new NonLinActFuncValidation());
        flnValidationSelectorMap.put(FlnType.Exp, new ExpValidation());
        flnValidationSelectorMap.put(FlnType.Cast, new CastValidation());
        flnValidationSelectorMap.put(FlnType.Copy, new CopyValidation());
        flnValidationSelectorMap.put(FlnType.Reshape, new ReshapeValidation());
        // Transform, Transpose, TransformPad, TransformRemoveSimd, Unstack and TopK get plain
        // FlnValidation instances, so only the base class checks run for them. Giving one of them
        // checks of its own means replacing its entry here with an instance of a subclass.
        flnValidationSelectorMap.put(FlnType.Transform, new FlnValidation());
        flnValidationSelectorMap.put(FlnType.Transpose, new FlnValidation());
        flnValidationSelectorMap.put(FlnType.TransformPad, new FlnValidation());
        flnValidationSelectorMap.put(FlnType.TransformRemoveSimd, new FlnValidation());
        flnValidationSelectorMap.put(FlnType.Slice, new SliceValidation());
        flnValidationSelectorMap.put(FlnType.Concat, new ConcatValidation());
        flnValidationSelectorMap.put(FlnType.Stack, new StackValidation());
        flnValidationSelectorMap.put(FlnType.Unstack, new FlnValidation());
        flnValidationSelectorMap.put(FlnType.Broadcast, new BroadcastValidation());
        flnValidationSelectorMap.put(FlnType.Pad, new PadValidation());
        flnValidationSelectorMap.put(FlnType.Gather, new GatherValidation());
        // ConvQReluQ uses the no-argument constructor of ConvQReluQValidation, and ConvDynQReluQ
        // uses the one taking a FlnType. The two entries differ only in that constructor argument.
        flnValidationSelectorMap.put(FlnType.ConvQReluQ, new ConvQReluQValidation());
        // The first conv runs as ConvOptQReluQ (FirstConvQrQL2P).
        flnValidationSelectorMap.put(FlnType.ConvOptQReluQ, new FirstConvQReluQValidation());
        flnValidationSelectorMap.put(FlnType.ConvGrQReluQ, new ConvGrQReluQValidation());
        flnValidationSelectorMap.put(FlnType.ConvDynQReluQ, new ConvQReluQValidation(FlnType.ConvDynQReluQ));
        flnValidationSelectorMap.put(FlnType.ConvTranspose, new ConvTransposeQReluQValidation());
        // ConvGrOptQReluQ reuses the group conv validator rather than FirstConvQReluQValidation,
        // whereas ConvOptQReluQ above gets the first-conv validator.
        flnValidationSelectorMap.put(FlnType.ConvGrOptQReluQ, new ConvGrQReluQValidation());
        flnValidationSelectorMap.put(FlnType.FullyConnected, new FullyConnectedValidation());
        flnValidationSelectorMap.put(FlnType.MatrixMul, new MatrixMulValidation());
        flnValidationSelectorMap.put(FlnType.AvgPool, new AvgPoolValidation());
        flnValidationSelectorMap.put(FlnType.MaxPooling, new MaxPoolingValidation());
        flnValidationSelectorMap.put(FlnType.BatchNorm, new BatchNormValidation());
        flnValidationSelectorMap.put(FlnType.BNR, new BnrValidation());
        flnValidationSelectorMap.put(FlnType.LayerNormalization, new LayerNormalizationValidation());
        // Every Reduce FLN is checked by ReduceSumValidation, while on the layers-info side the
        // same type goes to ReduceOpLayersInfoGen.
        flnValidationSelectorMap.put(FlnType.Reduce, new ReduceSumValidation());
        flnValidationSelectorMap.put(FlnType.SoftMax, new SoftMaxValidation());
        flnValidationSelectorMap.put(FlnType.BinaryOp, new BinaryOpValidation());
        flnValidationSelectorMap.put(FlnType.BinaryFused, new BinaryFusedValidation());
        flnValidationSelectorMap.put(FlnType.ArgMax, new ArgMaxValidation());
        // Like Unstack, TopK has a dedicated layers-info generator but only base validation here.
        flnValidationSelectorMap.put(FlnType.TopK, new FlnValidation());
        flnValidationSelectorMap.put(FlnType.Resize, new ResizeBilinearValidation());
        flnValidationSelectorMap.put(FlnType.IspFormat, new IspFormatValidation());
        flnValidationSelectorMap.put(FlnType.BoxDecoding, new BoxDecodeValidation());
        flnValidationSelectorMap.put(FlnType.NMS, new NMSValidation());
        // NMSOBB is the last type with a validator; the NULL key after it is the only one mapped
        // to null.
        flnValidationSelectorMap.put(FlnType.NMSOBB, new NMSOBBValidation());
        // FlnTypes without validation
        flnValidationSelectorMap.put(FlnType.NULL, null);
    }
}
