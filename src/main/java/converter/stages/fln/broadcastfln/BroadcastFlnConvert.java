/*
 * Runs the broadcast FLN conversion in two phases. generateSbGraph fills sbGraph, and
 * generateTdbGraph reads sbGraph to produce tdbGraph and dependencyMap, so it must be called
 * second. If the first FlnSb has nonBroadcast set, the work is delegated to CopyFlnConvert.
 * Otherwise a fixed chain of stages runs: the first stage introduces BroadcastSizeConstriansSb
 * nodes, later stages reshape and slice them and then lower them, and the mask nodes are handled
 * last. Each phase writes its input and output graphs under its own debug subdirectory.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.fln.copyfln.CopyFlnConvert;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class BroadcastFlnConvert extends FlnConverter {
    static public final String curStageName = "BroadcastFlnConvert";

    @Override
    public void generateSbGraph(NodeGraph inGraph)  {

        // This stage is used only to run steps and to dump graphs into a subdirectory of the
        // current debug directory.
        ConverterStage converterStage = new ConverterStage("BroadcastFlnConvert_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(inGraph);
        // Only the first FlnSb found decides the mode, and get(0) throws if the graph has no
        // FlnSb.
        boolean noBroadcastMode = inGraph.getNodeByTag(FindNode.FindNodeTagsByType(inGraph,FlnSb.class.getSimpleName()).get(0))
                .getParamData("nonBroadcast").getBoolean();

        if(noBroadcastMode){
            CopyFlnConvert copyFlnConvert = new CopyFlnConvert();
            copyFlnConvert.generateSbGraph(inGraph);
            sbGraph = copyFlnConvert.getSbGraph();
            converterStage.writeOutGraph(sbGraph);
        }else{
            // Order matters. Reshape, slicing, duplication and lowering all look up
            // BroadcastSizeConstriansSb nodes created here. BroadcastDuplicateConvertion must run
            // before BroadcastConvertion, because after lowering no BroadcastSizeConstriansSb
            // nodes remain for it to find.
            NodeGraph afterdummyConvert = converterStage.execStep(new BroadcastDummyConvertion(), inGraph);
            NodeGraph afterAddReshapeConvert = converterStage.execStep(new BroadcastFlnReshapeBigNumOfDims(), afterdummyConvert);
            NodeGraph afterAddSlicesConvert = converterStage.execStep(new BroadcastFlnSliceBigDimsConverter(), afterAddReshapeConvert);
            NodeGraph afterSliceBigTensorConvert = converterStage.execStep(new BroadcastFlnSliceBigTotalSizeConverter(), afterAddSlicesConvert);
            NodeGraph afterBroadcasDuplicateConvert = converterStage.execStep(new BroadcastDuplicateConvertion(), afterSliceBigTensorConvert);
            NodeGraph afterFlnsbConvert = converterStage.execStep(new BroadcastConvertion(), afterBroadcasDuplicateConvert);
            // The three mask stages handle the MaskSubTensorForBigConvertorSb nodes that
            // BroadcastDummyConvertion adds for padded SIMD vectors.
            NodeGraph maskSubTensorReshapeBigNumOfDims = converterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterFlnsbConvert);
            NodeGraph maskSubTensorFlnSliceBigDims = converterStage.execStep(new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
            NodeGraph outGraph = converterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);

            sbGraph = outGraph;
            converterStage.writeOutGraph(sbGraph);
        }

        
    }

    public void generateTdbGraph()  {

        ConverterStage converterStage = new ConverterStage("BroadcastFlnConvert_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(sbGraph);

        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // The generator shares this converter's memoriesManager, and its dependency map is read
        // only after execStep has run it.
        sb2TdbGen.memoriesManager = memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        dependencyMap = sb2TdbGen.getDependencyMap();

        converterStage.writeOutGraph(tdbGraph);

    }
}
