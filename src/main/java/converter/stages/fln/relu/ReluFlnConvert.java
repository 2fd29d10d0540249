/*
 * A relu converter with two phases: generateSbGraph builds sbGraph, then generateTdbGraph turns
 * sbGraph into tdbGraph. Because generateTdbGraph reads sbGraph, it has to be called after
 * generateSbGraph. Each phase uses a helper ConverterStage, so its graphs are written under its
 * own debug subdirectory.
 */
package converter.stages.fln.relu;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class ReluFlnConvert extends FlnConverter {

    public static final String curStageName = "ReluFlnConvert";

    public ReluFlnConvert() {
        super();
    }

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        converterStage.writeInGraph(inGraph);

        // Order of steps: convert, reshape, slice big dims, unite dims and splits, then slice for
        // max total size. Each step consumes the previous step's output, and here slicing big dims
        // comes before uniting.
        NodeGraph afterFlnsbConvert = converterStage.execStep(new ReluConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = converterStage.execStep(new ReluFlnReshapeBigNumOfDims(), afterFlnsbConvert);
        NodeGraph afterAddSlicesConvert = converterStage.execStep(new ReluFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddUniteDims = converterStage.execStep(new ReluFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
        NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep(new ReluFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);

        // Placeholders are removed only after every other step has run.
        NodeGraph removePH = RemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);
        this.sbGraph = removePH;
        converterStage.writeOutGraph(sbGraph);
    }

    public void generateTdbGraph() {
        ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        converterStage.writeInGraph(sbGraph);
        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // The generator shares this converter's memoriesManager, and its L2 allocation flag is
        // turned on before it runs.
        sb2TdbGen.memoriesManager = memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);

        this.tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        // The dependency map is read from the generator only after execStep has run it.
        dependencyMap = sb2TdbGen.getDependencyMap();

        converterStage.writeOutGraph(tdbGraph);
    }
}
