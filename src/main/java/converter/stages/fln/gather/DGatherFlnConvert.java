/*
 * Runs the gather lowering pipeline on subgraphs handled per FlnBox. Each step goes through
 * sbConverterStage.execStep and feeds its result to the next: dummy conversion to GatherBox,
 * reshape, slicing, adding input copies, lowering to Gather1DBox, and placeholder removal.
 */
package converter.stages.fln.gather;

import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

public class DGatherFlnConvert extends FlnConverter3 {
    public static final String curStageName = "GatherFln";
    public DGatherFlnConvert() {
        super(curStageName);
    }
    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // No preprocessing is needed, so the graph passes through unchanged.
        return inGraph;
    }
    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        // The order matters. The reshape, slice, copy and lowering stages all search for GatherBox
        // nodes, which exist only after the dummy conversion. DGatherConvert replaces those nodes
        // entirely, so it has to come after the stages that reshape, slice or add copies to them.
        NodeGraph afterdummyConvert = sbConverterStage.execStep(new DGatherDummyConvertion(), sbGraph);
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new DGatherFlnReshape(), afterdummyConvert);
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new DGatherFlnSliceCToOneConverter(), afterAddReshapeConvert);
        NodeGraph afterAddCopyConvert = sbConverterStage.execStep(new DGatherAddCopyConvert(), afterAddSlicesConvert);
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DGatherConvert(), afterAddCopyConvert);
        NodeGraph afterRemovePlaceHolder = sbConverterStage.execStep(new DRemovePlaceHolder(), afterFlnsbConvert);

        return afterRemovePlaceHolder;
    }
    @Override
    public void setSbPerProcessType() {
        // Registers FlnBox as the node type this converter handles per process.
        setSbPerProcessType(FlnBox.class.getSimpleName());
    }

}
