/*
 * A relu converter on top of FlnConverter3 that runs a fixed chain of five relu graph stages,
 * removes placeholder nodes, and stores the result in sbGraph. The pre-processing hook passes the
 * graph through unchanged, and setSbPerProcessType names FlnBox as the node type it handles.
 */
package converter.stages.fln.relu;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

public class DReluFlnConvert extends FlnConverter3 {

    public static final String curStageName = "ReluFlnConvert";

    public DReluFlnConvert() {
        super(curStageName);
    }


    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        return inGraph;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
        // A helper stage whose directory sits under the current debug dir and is named after it,
        // so this chain's graphs are written there.
        ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        converterStage.writeInGraph(inGraph);

        // Order of steps: convert, reshape, unite dims and splits, slice big dims, then slice for
        // max total size. Each step consumes the previous step's output, and here uniting comes
        // before the two slicing steps.
        NodeGraph afterFlnsbConvert = converterStage.execStep(new DReluConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = converterStage.execStep(new DReluFlnReshapeBigNumOfDims(), afterFlnsbConvert);
        NodeGraph afterAddUniteDims = converterStage.execStep(new DReluFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddReshapeConvert);
        NodeGraph afterAddSlicesConvert = converterStage.execStep(new DReluFlnSliceBigDimsConverter(), afterAddUniteDims);
        NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep(new DReluFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesConvert);

        // Placeholders are removed only after every slicing step has run.
        NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);
        this.sbGraph = removePH;
        converterStage.writeOutGraph(sbGraph);
        return sbGraph;
    }

    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(FlnBox.class.getSimpleName());
    }
}
