/*
 * Rewrites a NodeGraph through a fixed chain of conversion steps for convolution with
 * quantize-ReLU-quantize patterns. exec first records the incoming graph, then builds
 * output-channel group convolutions and layers from it. It converts those layers into convolution
 * or group-convolution nodes and applies a series of whole-graph replaceAll passes. Each pass
 * takes the previous step's graph, and most results are recorded with writeStepGraph. The convType
 * and residualFlag fixed at construction, plus two advisor switches read on each call, decide
 * which branches run.
 */
package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.sb.conv.ConvAddTransformConvert;
import converter.stages.sb.conv.ConvConvert;
import converter.stages.sb.conv.ConvGroupConvert;
import converter.stages.sb.conv.QReluQSplitConvert;
import converter.stages.sb.conv.QuantConvUniteConvert;
import converter.stages.sb.fln.Layers;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SameSliceReplacer;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;

import dsp.common.Tuple2;

import services.conv.ConvTypeEnum;
import services.graph.basic.NodeGraph;

public class ConvQReluQTileConvert extends ConverterStage {

    private ConvTypeEnum convType = ConvTypeEnum.CONV2D;
    /**
     * Passed unchanged to Layers.convQreluQTile; the no-argument and ConvTypeEnum-only
     * constructors both set it to true.
     */
    private Boolean residualFlag;

    /**
     * Chains through the convType constructor, so the result is CONV2D with residualFlag true.
     */
    public ConvQReluQTileConvert() {
        this(ConvTypeEnum.CONV2D);
    }

    public ConvQReluQTileConvert(Boolean residualFlag) {
        this(ConvTypeEnum.CONV2D, residualFlag);
    }

    public ConvQReluQTileConvert(ConvTypeEnum convT){
        this(convT, true);
    }

    public ConvQReluQTileConvert(ConvTypeEnum convT, Boolean residualFlag){
        super("ConvQReluQTileConvert");
        convType = convT;
        this.residualFlag = residualFlag;
    }

    public ConvTypeEnum getConvType() {
        return convType;
    }

    /**
     * Takes effect on the next exec call, since every branch below reads convType at run time.
     */
    public void setConvType(ConvTypeEnum convType) {
        this.convType = convType;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        // The advisor is queried on each exec call, so the LUT copy step can be turned on or off
        // between runs.
        if (Provider.converterProvider.getConvQReluQAdvisor().copyLut()) {
            inGraph = execStep(new ConvQReluQAddLutCopy("lutCopyGraph"), inGraph);
        }

        // Form Och group convolution
        NodeGraph ochGroupConvert;
        // if type is GRCONV2D than no need to split BIAS
        if (convType.equals(ConvTypeEnum.GRCONV2D)){
            // GRCONV2D goes straight to its own och grouping stage, with no bias copy step before
            // it.
            ochGroupConvert = execStep(new ConvGrQReluQOchGroupConvert("ochGroupGraph", convType), inGraph);
        } else {
            // For every other type, bias copying runs first and its output feeds the och grouping
            // step.
            NodeGraph biasCopyConvert = execStep(new ConvQReluQAddBiasCopy("biasCopyGraph"), inGraph);
            ochGroupConvert = execStep(new ConvQreluQOchGroupConvert("ochGroupGraph", convType), biasCopyConvert);
        }
        writeStepGraph("ochGroupConvert",ochGroupConvert);

        // Form Layers
        Tuple2<NodeGraph, Tuple2<Integer, Integer>> layersOut = Layers.convQreluQTile(ochGroupConvert, residualFlag, convType);
        // Only the graph part of the result is used; the pair of integers returned with it is
        // ignored here.
        NodeGraph layersGraph = layersOut.first;
        writeStepGraph("layersGraph",layersGraph);

        NodeGraph actConvGraph;
        // These six types get ConvConvert with the type passed through. Any other type, GRCONV2D
        // included, falls through to ConvGroupConvert.
        if (convType.equals(ConvTypeEnum.CONV2D) || convType.equals(ConvTypeEnum.MATRIXMUL)
                || convType.equals(ConvTypeEnum.FIRSTCONV) || convType.equals(ConvTypeEnum.CONVTRANSPOSE)
                || convType.equals(ConvTypeEnum.CONVDYN) || convType.equals(ConvTypeEnum.GRCONVOPT)) {
            actConvGraph = execStep(new ConvConvert(convType), layersGraph);
        } else {
            actConvGraph = execStep(new ConvGroupConvert(), layersGraph);
        }

        // add transform of the weight and bias data
        NodeGraph convAddTransformConverGraph = ConvAddTransformConvert.replaceAll(actConvGraph);
        writeStepGraph("convAddTransform", convAddTransformConverGraph);

        // Add Mask subTensor for each input
        MaskSubTensorConvert maskSubTensorConvert = new MaskSubTensorConvert();
        NodeGraph maskSubTensorGraph = maskSubTensorConvert.replaceAll(convAddTransformConverGraph);
        writeStepGraph("maskSubTensor", maskSubTensorGraph);

        // remove same slices
        NodeGraph sliceRemovedGraph = SameSliceReplacer.replaceAll(maskSubTensorGraph);
        writeStepGraph("sliceRemovedGraph", sliceRemovedGraph);

        // remove CommonPlaceHolders
        NodeGraph phRemove = RemovePlaceHolder.replaceAll(sliceRemovedGraph);
        writeStepGraph("placeHolderRemove", phRemove);

        // remove one input concats
        NodeGraph concatrRemove = RemoveOneInputConcat.replaceAll(phRemove);
        writeStepGraph("concatRemove", concatrRemove);

        NodeGraph tileConvertOut;

        // When set, the QReluQ split runs first and QuantConvUnite then works on its output.
        // Otherwise the concat-removed graph is returned as it is.
        boolean splitQReluQ = Provider.converterProvider.getConvQReluQAdvisor().splitQReluQ();
        if (splitQReluQ) {
            NodeGraph qReluQSplitGraph = QReluQSplitConvert.replaceAll(concatrRemove);
            writeStepGraph("QReluQSplit",qReluQSplitGraph);

            tileConvertOut = new QuantConvUniteConvert(convType).replaceAll(qReluQSplitGraph);
            writeStepGraph("QuantConvUnite",tileConvertOut);
        } else {
            tileConvertOut = concatrRemove;
        }
        writeOutGraph(tileConvertOut);

        return tileConvertOut;
    }

}
