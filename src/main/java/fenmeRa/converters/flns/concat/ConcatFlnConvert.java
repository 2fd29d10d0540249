/*
 * Runs the concat conversion in two phases, each a fixed sequence of stages where every stage
 * takes the graph returned by the one before. `preProcessConvert` first turns the `FlnSb` concat
 * nodes into `ConcatSizeConstrainsSb`. It then applies reshapes, big-dimension slicing, dimension
 * uniting and split handling, slicing for the concat index and slicing for the maximum tensor
 * size. `perProcessConvert` lowers each `ConcatSizeConstrainsSb` into copy and attach boxes and
 * then converts any mask boxes that step added.
 */
package fenmeRa.converters.flns.concat;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;

import services.graph.basic.NodeGraph;

public class ConcatFlnConvert extends FlnConverter2 {
    public ConcatFlnConvert() {
        super("ConcatFln", true);
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Must come first, because every later stage searches for the `ConcatSizeConstrainsSb`
        // nodes it creates.
        NodeGraph afterdummyConvert = sbConverterStage.execStep(new ConcatDummyConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new ConcatFlnReshapeBigNumOfDims(), afterdummyConvert);
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new ConcatFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddUniteDims = sbConverterStage.execStep(new ConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
        NodeGraph afterAddSlicesSimd = sbConverterStage.execStep(new ConcatSliceForConcatIdxConvertion(), afterAddUniteDims);
        NodeGraph afterAddSlicesForMaxTotalSize = sbConverterStage.execStep(new ConcatFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesSimd);
        return afterAddSlicesForMaxTotalSize;
    }
    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new ConcatConvertion(), inGraph);
        // Runs after `ConcatConvertion` because that stage may insert `MaskSubTensorSb` nodes.
        NodeGraph maskSubTensorConvert = sbConverterStage.execStep(new MaskSubTensorConvert(), afterFlnsbConvert);
        return maskSubTensorConvert;
    }

    @Override
    public void setSbPerProcessType() {
        // Registers `ConcatSizeConstrainsSb` as the box type handled by the per-process phase.
        setSbPerProcessType(ConcatSizeConstrainsSb.class.getSimpleName());
    }
}
