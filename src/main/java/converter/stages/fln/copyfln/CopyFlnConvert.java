/*
 * Drives a copy conversion. generateSbGraph runs four stages in order under one ConverterStage:
 * FlnSb to size-constrained copy nodes, reshapes, slicing of large dimensions, then replacement by
 * CopyZpSb. It then removes placeholders and stores the result in sbGraph. generateTdbGraph must
 * follow, because it reads sbGraph to fill tdbGraph and dependencyMap.
 */
package converter.stages.fln.copyfln;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class CopyFlnConvert extends FlnConverter {
    public static final String curStageName = "CopyFlnConvert";

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir,converterStage.getStageName()));

        converterStage.writeInGraph(inGraph);

        // The order matters. The reshape and slice stages search for CopySizeConstriansSb nodes,
        // which exist only after the dummy conversion, and CopyConvertion replaces those nodes, so
        // it must run last.
        NodeGraph afterdummyConvert = converterStage.execStep(new CopyDummyConvertion(),inGraph);
        NodeGraph afterAddReshapeConvert = converterStage.execStep(new CopyFlnReshapeBigNumOfDims(),afterdummyConvert);
        NodeGraph afterAddSlicesConvert = converterStage.execStep(new CopyFlnSliceBigDimsConverter(),afterAddReshapeConvert);
        NodeGraph afterFlnsbConvert = converterStage.execStep(new CopyConvertion(),afterAddSlicesConvert);

        NodeGraph removePH =  RemovePlaceHolder.replaceAll(afterFlnsbConvert);

        sbGraph = removePH;
        converterStage.writeOutGraph(sbGraph);
    }

    public void generateTdbGraph() {
        // The stage directory is named after this class's fixed curStageName.
        ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir,converterStage.getStageName()));
        converterStage.writeInGraph(sbGraph);

        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // memoriesManager is assigned before execStep, since the generator uses it while it runs.
        sb2TdbGen.memoriesManager = memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        dependencyMap = sb2TdbGen.getDependencyMap();

        converterStage.writeOutGraph(tdbGraph);
    }
}
