/*
 * Drives the conversion of pad-and-copy nodes through three phases that the base class invokes.
 * preProcessConvert runs six graph rewrites in a fixed order, each taking the previous stage's
 * output graph. perProcessConvert applies the main conversion, and processUtiliazationConvert
 * slices the result over processes by the node type set in setSbPerProcessType.
 */
package fenmeRa.converters.flns.transformPad;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.CopySizeConstriansSb;

import services.graph.basic.NodeGraph;

public class TransformPadFlnConvert extends FlnConverter2 {

    public TransformPadFlnConvert() {
        super("TransformPadFlnConvert");
    }
    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // The order matters because each rewrite reads the graph the previous one produced.
        // Reshapes come before the slicing stages, and the final pass enforces the tensor
        // total-size limit on the already split graph.
        NodeGraph afterdummyConvert = sbConverterStage.execStep(new TransformPadDummyConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new TransformPadFlnReshapeBigNumOfDims(), afterdummyConvert);
        NodeGraph afterLogicSliceConvert = sbConverterStage.execStep(new TransformPadLogicSliceConverter(), afterAddReshapeConvert);
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new TransformPadBigTensorConvertion(), afterLogicSliceConvert);
        NodeGraph afterAddUniteDims = sbConverterStage.execStep(new TransformPadFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
        NodeGraph afterAddSlicesForMaxTotalSize = sbConverterStage.execStep(new TransformPadFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);
        return afterAddSlicesForMaxTotalSize;
    }

    @Override
    public void setSbPerProcessType() {
        // Registers CopySizeConstriansSb as the node type handled per process; sbPerProcessType is
        // later passed to the multi-process slicer.
        setSbPerProcessType(CopySizeConstriansSb.class.getSimpleName());
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
            NodeGraph afterFlnsbConvert  = sbConverterStage.execStep(new TransformPadConvertion(), inGraph);
        return afterFlnsbConvert;
    }

    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
        NodeGraph graphAfterProcessUtil = sbConverterStage.execStep(new TransformPadMultiProcessSliceConverter(sbPerProcessType), inGraph);
        return graphAfterProcessUtil;
    }

}
