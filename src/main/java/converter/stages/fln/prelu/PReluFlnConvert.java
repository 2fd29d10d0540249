package converter.stages.fln.prelu;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.fln.relu.ReluConvertion;
import converter.stages.fln.relu.ReluFlnReshapeBigNumOfDims;
import converter.stages.fln.relu.ReluFlnSliceBigDimsConverter;
import converter.stages.fln.relu.ReluFlnSlicesForTensorMaxTotalSizeConvertion;
import converter.stages.fln.relu.ReluFlnUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.StartSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

/**
 * Fln converter for PReLU; builds its Sb graph from the ReLU conversion stages and its Tdb graph
 * with Sb2TdbGen.
 */
public class PReluFlnConvert extends FlnConverter {

    public static final String curStageName = "PReluFlnConvert";

    private FlnConverter actualFlnConverter = null;

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        // The graph must hold a StartSb tagged "input"; any other node type there fails the cast.
        StartSb inputNode = (StartSb) inGraph.getNodeByTag("input");
        boolean inputIs16bit = inputNode.getDescriptor().mant.bits == 16;

        // Create the debug stage
        ConverterStage converterStage = new ConverterStage(curStageName + "_" + "genSbGraph");

        // Save the original debug folder
        String prevDebugDir = TestOptions.getInstance().getDebugDir();

        // Set the new Debug folder
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

        // Store input Graph
        converterStage.writeInGraph(inGraph);

        // Handle every ReLU node in Sb graph
        NodeGraph afterFlnsbConvert = converterStage.execStep(new ReluConvertion(), inGraph);

        // Handle when there are more than allowed number of dimensions in Sb graph
        NodeGraph maskSubTensorReshapeBigNumOfDims = converterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterFlnsbConvert);

        // Handle when tensor needs to be splitted into Fln slices
        NodeGraph maskSubTensorFlnSliceBigDims = converterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);

        // Convert all MaskSubTensorForBigConvertorSb nodes
        NodeGraph afterMaskSubTensorConvert = converterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);

        // Handle when there are more than allowed number of dimensions in Fln graph
        NodeGraph afterAddReshapeConvert = converterStage.execStep(new ReluFlnReshapeBigNumOfDims(), afterMaskSubTensorConvert);

        // Handle when tensor needs to be splitted into Fln slices
        NodeGraph afterAddSlicesConvert = converterStage.execStep(new ReluFlnSliceBigDimsConverter(), afterAddReshapeConvert);

        // Handle when there are dimensions of size 1
        NodeGraph afterAddUniteDims = converterStage.execStep(new ReluFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);

        // Handle when tensor exceeds the maximal total size
        NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep(new ReluFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);

        // Handle every Placeholder node in whole Fln graph
        NodeGraph removePH = RemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);

        // Each step above feeds the next: ReLU conversion, MaskSubTensor reshape and slicing,
        // conversion of MaskSubTensorForBigConvertorSb nodes, then ReLU reshape, slicing, removal
        // of size-1 dims and total-size slicing, with placeholders removed last. sbGraph holds
        // that final graph.
        sbGraph = removePH;

        // Write the Output graph (for debug purpose)
        converterStage.writeOutGraph(sbGraph);
    }

    /**
     * Requires generateSbGraph to have set sbGraph first.
     */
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

        // Taken after execStep, once the generator has processed sbGraph.
        dependencyMap = sb2TdbGen.getDependencyMap();

        // Write the Output graph (for debug purpose)
        converterStage.writeOutGraph(tdbGraph);
    }

}
