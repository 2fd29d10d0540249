/*
 * Converts cast Fln nodes in two phases. generateSbGraph turns FlnSb nodes into CastSb blocks,
 * then adds reshapes, slices for big dims, dimension uniting and slices for the maximum total
 * tensor size, in that order. It then removes placeholders and stores the result in sbGraph.
 * generateTdbGraph reads sbGraph, so it must run after generateSbGraph. It converts sbGraph with
 * Sb2TdbGen and stores the resulting tdbGraph and dependency map. Each phase writes its input and
 * output graphs under its own subdirectory of the current debug directory.
 */
package converter.stages.fln.castfln;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class CastFlnConvert extends FlnConverter {

    public static final String curStageName = "CastFlnConvert";

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        converter.stages.ConverterStage converterStage = new ConverterStage(curStageName+"_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        // The stage directory is the current debug directory joined with the stage name, for
        // example "CastFlnConvert_genSbGraph".
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(inGraph);

        // Each step takes the previous step's output graph, so changing the order changes what
        // each later stage sees.
        NodeGraph afterFlnsbConvert = converterStage.execStep(new CastConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = converterStage.execStep(new CastFlnReshapeBigNumOfDims(), afterFlnsbConvert);
        NodeGraph afterAddSlicesConvert = converterStage.execStep(new CastFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddUniteDims = converterStage.execStep(new CastFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
        NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep(new CastFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);
        NodeGraph removePH = RemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);
        this.sbGraph = removePH;
        converterStage.writeOutGraph(this.sbGraph);
    }

    public void generateTdbGraph() {
        converter.stages.ConverterStage converterStage = new ConverterStage(curStageName+"_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(sbGraph);

        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // The generator uses this converter's memoriesManager and has the L2 allocation flag set
        // before it runs.
        sb2TdbGen.memoriesManager = this.memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        // The dependency map is read from the generator only after execStep has run it.
        dependencyMap = sb2TdbGen.getDependencyMap();
        converterStage.writeOutGraph(this.tdbGraph);
    }

}
