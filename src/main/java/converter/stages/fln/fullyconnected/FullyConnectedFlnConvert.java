/*
 * Converts fully connected FLN nodes in two phases that share state inherited from FlnConverter.
 * generateSbGraph runs FullyConnectedConvertion, MaskSubTensorConvert and RemovePlaceHolder in
 * order and stores sbGraph. generateTdbGraph reads sbGraph, so it must run after generateSbGraph;
 * it converts sbGraph with Sb2TdbGen using the inherited memoriesManager and fills tdbGraph and
 * dependencyMap. Each phase writes its debug graphs into its own subdirectory of the current debug
 * directory.
 */
package converter.stages.fln.fullyconnected;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class FullyConnectedFlnConvert extends FlnConverter {
    public static final String curStageName = "FullConnectedFln";
    
    @Override
    public void generateSbGraph(NodeGraph inGraph) { // FlnSb to SuperBlocks
        ConverterStage converterStage = new ConverterStage("FullConnectedFln_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(new String[]{prevDebugDir, converterStage.getStageName()}));

        converterStage.writeInGraph(inGraph);

        NodeGraph afterFlnsbConvert = converterStage.execStep(new FullyConnectedConvertion(), inGraph);
        // Runs after the FC conversion because that conversion is what creates MaskSubTensorSb
        // nodes; placeholders are removed last, once no step still needs them.
        NodeGraph afterMaskSubTensorConvert = converterStage.execStep(new MaskSubTensorConvert(), afterFlnsbConvert);
        NodeGraph afterRemovePlaceHolder = converterStage.execStep(new RemovePlaceHolder(), afterMaskSubTensorConvert);
        sbGraph = afterRemovePlaceHolder;
        converterStage.writeOutGraph(sbGraph);
    }

    public void generateTdbGraph() {
        ConverterStage converterStage = new ConverterStage("FullConnectedFln_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(new String[]{prevDebugDir, converterStage.getStageName()}));

        converterStage.writeInGraph(sbGraph);
        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // The generator's flags and memory manager are set before execStep, since the conversion
        // runs inside that call.
        sb2TdbGen.setReleaseWhenYouCanFlag(true);
        sb2TdbGen.memoriesManager = memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        // The dependency map is read from the generator after execStep, once the conversion has
        // produced it.
        dependencyMap = sb2TdbGen.getDependencyMap();
        converterStage.writeOutGraph(tdbGraph);
    }
}
