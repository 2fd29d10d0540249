/*
 * Maps each fln type to the converter that handles it, so a caller can look up a converter by type
 * and bit width. The constructor fills the map once with one converter object per type.
 * getFlnConverter returns that stored object, except for Prelu, which has no entry and gets a
 * fresh converter chosen by bit width. Types absent from the map, and NULL, yield null.
 */
package converter.stages.fln.FlnSelector;

import fenmeRa.converters.flns.argMax.DArgMaxFlnConvert;
import fenmeRa.converters.flns.avgPooling.AvgPoolingFlnConvert;
import fenmeRa.converters.flns.batchnorm.BatchNormFlnConvert;
import fenmeRa.converters.flns.binaryOp.DBinaryOpFlnConvert;
import fenmeRa.converters.flns.boxDecoding.DBoxDecodeFlnConvert;
import fenmeRa.converters.flns.concat.DConcatFlnConvert;
import fenmeRa.converters.flns.convQrQ.ConvQReluQFlnConvert;
import fenmeRa.converters.flns.exp.DExpFlnConvert;
import fenmeRa.converters.flns.maxPooling.MaxPoolingFlnConvert;
import fenmeRa.converters.flns.nonlinactfunc.DNonLinActFuncFlnConvert;
import fenmeRa.converters.flns.pad.PadFlnConvert;
import fenmeRa.converters.flns.reshape.DReshapeFlnConvert;
import fenmeRa.converters.flns.softMax.DSoftmaxFlnConvert;
import fenmeRa.converters.flns.topk.DTopKFlnConvert;
import fenmeRa.converters.flns.transform.GenericTransformFlnConvert;
import fenmeRa.converters.flns.transformPad.TransformPadFlnConvert;

import converter.stages.fln.FlnConverter;
import converter.stages.fln.broadcastfln.DBroadcastFlnConvert;
import converter.stages.fln.castfln.DCastFlnConvert;
import converter.stages.fln.convgrqrq.ConvGrQReluQFlnConvert;
import converter.stages.fln.copyfln.DCopyFlnConvert;
import converter.stages.fln.fullyconnected.FullyConnectedFlnConvert;
import converter.stages.fln.gather.DGatherFlnConvert;
import converter.stages.fln.ispFormatfln.DIspFormatFlnConvert;
import converter.stages.fln.layerNormalizationfln.DLayerNormalizationFlnConvert;
import converter.stages.fln.matmul.MatrixMulConvert;
import converter.stages.fln.nms.nms;
import converter.stages.fln.nms.nmsobb;
import converter.stages.fln.outputfln.OutputFlnConvert;
import converter.stages.fln.placeholderfln.PlaceholderFlnConvert;
import converter.stages.fln.reducesum.ReduceSumFlnConvert;
import converter.stages.fln.relu.DReluFlnConvert;
import converter.stages.fln.removesimd.TransformRemoveSimdFlnConvert;
import converter.stages.fln.resizebilinearfln.DResizeBilinearFlnConvert;
import converter.stages.fln.slice.DSliceFlnConvert;
import converter.stages.fln.stackfln.StackFlnConvert;
import converter.stages.fln.unstackfln.UnstackFlnConvert;

import dsp.common.enums.FlnType;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlnConvertSelectorMap {
    /**
     * Built once per selector, and lookups return these same instances. A converter's fields such
     * as sbGraph and dependencyMap therefore persist between calls that request the same type.
     * Insertion order is kept, though only keyed lookups happen here.
     */
    private final Map<FlnType, FlnConverter> flnConvertSelectorMap = new LinkedHashMap<FlnType, FlnConverter>();

    /**
     * nBits matters only for Prelu; for every other type it is ignored.
     */
    public FlnConverter getFlnConverter(FlnType flnType, int nBits){
        // Checked before the map lookup because Prelu has no entry. nBits 16 gives
        // DNonLinActFuncFlnConvert, and any other width, for example 8, gives DReluFlnConvert;
        // each call creates a new object.
        if(flnType == FlnType.Prelu){
            if(nBits == 16)
                return new DNonLinActFuncFlnConvert();
            return new DReluFlnConvert();
        }
        // Map.get returns null both for types never put in the map and for NULL, whose stored
        // value is null, so callers must handle a null converter.
        return flnConvertSelectorMap.get(flnType);
    }

    /**
     * Each put creates a separate instance, so types sharing a class, like Relu and ReluX, or
     * Transform and Transpose, still get distinct objects.
     */
    public FlnConvertSelectorMap() {
        flnConvertSelectorMap.put(FlnType.AvgPool, new AvgPoolingFlnConvert());
        flnConvertSelectorMap.put(FlnType.BinaryOp, new DBinaryOpFlnConvert());
        flnConvertSelectorMap.put(FlnType.BoxDecoding, new DBoxDecodeFlnConvert());
        flnConvertSelectorMap.put(FlnType.Broadcast, new DBroadcastFlnConvert());
        flnConvertSelectorMap.put(FlnType.Cast, new DCastFlnConvert());
        flnConvertSelectorMap.put(FlnType.Concat, new DConcatFlnConvert());
        // The conv variants share ConvQReluQFlnConvert and differ by its four boolean arguments.
        // Each configured variant sets exactly one of them to true, each in a different position,
        // while ConvQReluQ uses the no-argument constructor.
        flnConvertSelectorMap.put(FlnType.ConvOptQReluQ, new ConvQReluQFlnConvert(true,false,false,false));
        // ConvGrQReluQ is the one conv type with its own converter class rather than a
        // ConvQReluQFlnConvert setting.
        flnConvertSelectorMap.put(FlnType.ConvGrQReluQ, new ConvGrQReluQFlnConvert());
        flnConvertSelectorMap.put(FlnType.ConvQReluQ, new ConvQReluQFlnConvert());
        flnConvertSelectorMap.put(FlnType.ConvDynQReluQ, new ConvQReluQFlnConvert(false,false,true,false));
        flnConvertSelectorMap.put(FlnType.ConvTranspose, new ConvQReluQFlnConvert(false,true,false,false));
        flnConvertSelectorMap.put(FlnType.ConvGrOptQReluQ, new ConvQReluQFlnConvert(false,false,false,true));
        flnConvertSelectorMap.put(FlnType.Copy, new DCopyFlnConvert());
        flnConvertSelectorMap.put(FlnType.Exp, new DExpFlnConvert());
        flnConvertSelectorMap.put(FlnType.FullyConnected, new FullyConnectedFlnConvert());
        flnConvertSelectorMap.put(FlnType.Gather, new DGatherFlnConvert());
        flnConvertSelectorMap.put(FlnType.LayerNormalization, new DLayerNormalizationFlnConvert());
        flnConvertSelectorMap.put(FlnType.MaxPooling, new MaxPoolingFlnConvert());
        flnConvertSelectorMap.put(FlnType.NMS, new nms());
        flnConvertSelectorMap.put(FlnType.NMSOBB, new nmsobb());
        // Same class that getFlnConverter picks for 16-bit Prelu.
        flnConvertSelectorMap.put(FlnType.NonLinActFunc, new DNonLinActFuncFlnConvert());
        flnConvertSelectorMap.put(FlnType.Output, new OutputFlnConvert());
        flnConvertSelectorMap.put(FlnType.Placeholder, new PlaceholderFlnConvert());
        flnConvertSelectorMap.put(FlnType.Pad, new PadFlnConvert());
        flnConvertSelectorMap.put(FlnType.Reshape, new DReshapeFlnConvert());
        flnConvertSelectorMap.put(FlnType.Resize, new DResizeBilinearFlnConvert());
        // Relu and ReluX both use DReluFlnConvert, the class chosen for Prelu at widths other than
        // 16.
        flnConvertSelectorMap.put(FlnType.Relu, new DReluFlnConvert());
        flnConvertSelectorMap.put(FlnType.ReluX, new DReluFlnConvert());
        flnConvertSelectorMap.put(FlnType.Slice, new DSliceFlnConvert());
        flnConvertSelectorMap.put(FlnType.SoftMax, new DSoftmaxFlnConvert());
        // Transform and Transpose share GenericTransformFlnConvert, while TransformPad and
        // TransformRemoveSimd have their own converters.
        flnConvertSelectorMap.put(FlnType.Transform, new GenericTransformFlnConvert());
        flnConvertSelectorMap.put(FlnType.Transpose, new GenericTransformFlnConvert());
        flnConvertSelectorMap.put(FlnType.TransformPad, new TransformPadFlnConvert());
        flnConvertSelectorMap.put(FlnType.TransformRemoveSimd, new TransformRemoveSimdFlnConvert());
        flnConvertSelectorMap.put(FlnType.Reduce, new ReduceSumFlnConvert());
        flnConvertSelectorMap.put(FlnType.ArgMax, new DArgMaxFlnConvert());
        flnConvertSelectorMap.put(FlnType.BatchNorm, new BatchNormFlnConvert());
        flnConvertSelectorMap.put(FlnType.MatrixMul, new MatrixMulConvert());
        flnConvertSelectorMap.put(FlnType.TopK, new DTopKFlnConvert());
        flnConvertSelectorMap.put(FlnType.Stack, new StackFlnConvert());
        flnConvertSelectorMap.put(FlnType.Unstack, new UnstackFlnConvert());
        flnConvertSelectorMap.put(FlnType.IspFormat, new DIspFormatFlnConvert());

        // FlnTypes without converter
        flnConvertSelectorMap.put(FlnType.NULL, null);
    }

}
