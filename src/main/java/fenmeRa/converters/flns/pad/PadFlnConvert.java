/*
 * Lowers a pad node into size-constrained blocks in three phases, each running a fixed chain of
 * steps through sbConverterStage where every step takes the graph the previous one returned.
 * preProcessConvert reads the one-dimensional flag from the first FlnSb node into pad1dFlag, and
 * setSbPerProcessType and perProcessConvert branch on that field, so preProcessConvert must run
 * first. The one-dimensional case reuses the concat converters, while the multi-dimensional case
 * uses the pad-specific steps and then the mask-sub-tensor steps.
 */
package fenmeRa.converters.flns.pad;

import fenmeRa.converters.flns.concat.ConcatConvertion;
import fenmeRa.converters.flns.concat.ConcatFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.concat.ConcatFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.concat.ConcatFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.flns.concat.ConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion;
import fenmeRa.converters.flns.concat.ConcatSliceForConcatIdxConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class PadFlnConvert extends FlnConverter2 {
    /**
     * Set only in preProcessConvert; until then it is false, so the later phases would take the
     * multi-dimensional branch.
     */
    private boolean pad1dFlag;

    public PadFlnConvert() {
        super("PadFlnConvert", true);
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Only the first FlnSb match is read, and an empty tag list makes get(0) throw, so the
        // graph needs at least one FlnSb node.
        List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, FlnSb.class.getSimpleName());
        FlnSb curNode = (FlnSb) inGraph.getNodeByTag(foundTags.get(0));
        pad1dFlag = curNode.getParamData("oneDFlag").getBoolean();

        NodeGraph outGraph;

        if (pad1dFlag) {
            // One-dimensional path: Pad1DConvertion, then the concat chain of reshape, slicing big
            // dims, uniting dims, slicing at the concat index and slicing for max total size.
            NodeGraph pad1DimBig = sbConverterStage.execStep(new Pad1DConvertion(), inGraph);
            NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new ConcatFlnReshapeBigNumOfDims(), pad1DimBig);
            NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new ConcatFlnSliceBigDimsConverter(), afterAddReshapeConvert);
            NodeGraph afterAddUniteDims = sbConverterStage.execStep(new ConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
            NodeGraph afterAddSlicesSimd = sbConverterStage.execStep(new ConcatSliceForConcatIdxConvertion(), afterAddUniteDims);
            outGraph = sbConverterStage.execStep(new ConcatFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesSimd);
        } else {
            // Multi-dimensional path: the pad-specific steps work on CopySizeConstriansSb blocks,
            // and here slicing for max total size runs before uniting dims, the reverse of the
            // one-dimensional order.
            NodeGraph afterdummyConvert = sbConverterStage.execStep(new PadDummyConvertion(), inGraph);
            NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new PadFlnReshapeBigNumOfDims(), afterdummyConvert);
            NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new PadFlnSliceBigDimsConverter(), afterAddReshapeConvert);
            NodeGraph afterAddSlicesForMaxTotalSize = sbConverterStage.execStep(new PadFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesConvert);
            NodeGraph afterUniteDimsAndSplits = sbConverterStage.execStep(new PadFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesForMaxTotalSize);
            NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterUniteDimsAndSplits);
            NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
            outGraph = sbConverterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);
        }
        return outGraph;
    }

    @Override
    public void setSbPerProcessType() {
        // The choice follows pad1dFlag, so it only reflects the node after preProcessConvert has
        // run.
        if (pad1dFlag)
            setSbPerProcessType(ConcatSizeConstrainsSb.class.getSimpleName());
        else
            setSbPerProcessType(CopySizeConstriansSb.class.getSimpleName());
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
        NodeGraph outGraph;

        if (pad1dFlag) {    // Pad-1D, act like concat
            // Uses the default MaskSubTensorConvert, unlike the pre-process chain, which names
            // MaskSubTensorForBigConvertorSb.
            NodeGraph concatConversionGraph = sbConverterStage.execStep(new ConcatConvertion(), inGraph);
            outGraph = sbConverterStage.execStep(new MaskSubTensorConvert(), concatConversionGraph);
        } else {    // Pad-MD
            outGraph = sbConverterStage.execStep(new PadConvertion(), inGraph);
        }
        return outGraph;
    }

    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
        // Per-process slicing is keyed by the inherited sbPerProcessType.
        NodeGraph graphAfterProcessUtil = sbConverterStage.execStep(new PadMultiProcessSliceConverter(sbPerProcessType), inGraph);
        return graphAfterProcessUtil;
    }

}
