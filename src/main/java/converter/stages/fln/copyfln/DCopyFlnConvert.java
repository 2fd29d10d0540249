/*
 * Copy fln conversion stage whose per-process step runs a fixed chain of sub-steps inside one
 * nested ConverterStage. The chain is dummy conversion into size constrain boxes, reshape of boxes
 * with many dimensions, slicing of big dimensions, and DCopyConvertion, followed by placeholder
 * removal. preProcessConvert returns the graph unchanged, and setSbPerProcessType registers FlnBox
 * as the box type for per-processing.
 */
package converter.stages.fln.copyfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

public class DCopyFlnConvert extends FlnConverter3 {

    public static final String curStageName = "CopyFlnConvert";

    public DCopyFlnConvert() {
        super(curStageName);
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        return inGraph;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
        //convert copy flns to sb-Graph
        ConverterStage converterStage = new ConverterStage( "CopyFlnConvert_genSbGraph");

        String prevDebugDir =  TestOptions.getInstance().getDebugDir();
        // The sub-stage's debug directory is nested under the current debug directory and named
        // after the sub-stage.
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        converterStage.writeInGraph(inGraph);
        // Each execStep takes the previous step's result, so the steps must run in this order.
        NodeGraph afterdummyConvert = converterStage.execStep(new DCopyDummyConvertion(), inGraph);

        NodeGraph afterAddReshapeConvert = converterStage.execStep(new DCopyFlnReshapeBigNumOfDims(), afterdummyConvert);

        NodeGraph afterAddSlicesConvert = converterStage.execStep(new DCopyFlnSliceBigDimsConverter(), afterAddReshapeConvert);

        //convert every fln to single copy fln
        NodeGraph afterFlnsbConvert = converterStage.execStep(new DCopyConvertion(), afterAddSlicesConvert);

        // Placeholder removal is called directly after all steps, outside execStep.
        NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterFlnsbConvert);

        NodeGraph outGraph = removePH;

        converterStage.writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(FlnBox.class.getSimpleName());
    }
}
