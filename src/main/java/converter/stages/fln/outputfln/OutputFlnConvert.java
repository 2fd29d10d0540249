package converter.stages.fln.outputfln;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

/**
 * Fln converter for Output: builds the Sb graph with OutputConvertion and the Tdb graph with
 * Sb2TdbGen.
 */
public class OutputFlnConvert extends FlnConverter {

    public static final String curStageName = "OutputFlnConvert";

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        // Create the debug stage
        ConverterStage converterStage = new ConverterStage(curStageName + "_" + "genSbGraph");

        // Save the original debug folder
        String prevDebugDir = TestOptions.getInstance().getDebugDir();

        // Set the new Debug folder
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        // Store input Graph
        converterStage.writeInGraph(inGraph);

        // Handle attached Output node
        NodeGraph afterFlnsbConvert = converterStage.execStep(new OutputConvertion(), inGraph);

        // generateTdbGraph reads sbGraph, so this method must run before it.
        sbGraph = afterFlnsbConvert;

        // Write the Output graph (for debug purpose)
        converterStage.writeOutGraph(sbGraph);
    }

    public void generateTdbGraph() {
        // Create the debug stage
        ConverterStage converterStage = new ConverterStage(curStageName + "_" + "genTdbGraph");

        // Save the original debug folder
        String prevDebugDir = TestOptions.getInstance().getDebugDir();

        // Set the new Debug folder
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        // Store input Graph
        converterStage.writeInGraph(sbGraph);

        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // The generator is given this converter's memoriesManager before execStep runs.
        sb2TdbGen.memoriesManager = memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);

        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);

        // Read only after execStep, once the generator has processed sbGraph.
        dependencyMap = sb2TdbGen.getDependencyMap();

        // Write the Output graph (for debug purpose)
        converterStage.writeOutGraph(tdbGraph);
    }
}
