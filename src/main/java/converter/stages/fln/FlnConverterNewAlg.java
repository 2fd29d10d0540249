/*
 * Variant of FlnConverter whose tdb generation uses Sb2TdbGenAlg over a MemAllocGenAlg built on
 * the shared memoriesManager. The stage naming, debug output and dependency-map handoff are the
 * same as in the base class.
 */
package converter.stages.fln;

import converter.stages.ConverterStage;
import converter.stages.sb2tdb.general.MemAllocGenAlg;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import dsp.common.Calc;
import dsp.common.TestOptions;

public class FlnConverterNewAlg extends FlnConverter {
    public FlnConverterNewAlg() {
        super();
    }

    /**
     * Same order of steps as the base class, but no L2 allocation flag is set here; memory
     * handling goes through the MemAllocGenAlg wrapper passed into the generator.
     */
    @Override
    public void generateTdbGraph(String curStageName) {
        ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(sbGraph);

        MemAllocGenAlg memAllocGenAlg = new MemAllocGenAlg(memoriesManager);
        Sb2TdbGenAlg sb2TdbGen = new Sb2TdbGenAlg(memAllocGenAlg);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        dependencyMap = sb2TdbGen.getDependencyMap();

        converterStage.writeOutGraph(tdbGraph);
    }
}
