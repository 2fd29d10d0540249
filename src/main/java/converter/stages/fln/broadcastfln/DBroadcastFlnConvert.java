/*
 * Splits an FLN box into smaller FLN operations. perProcessConvert takes the first FlnBox found in
 * the graph and checks whether it is in broadcast mode. If it is not, the graph goes to
 * DCopyFlnConvert. If it is, the graph goes through a fixed chain of steps in one ConverterStage,
 * where each step takes the graph returned by the one before, and it ends with the mask-sub-tensor
 * steps. Both branches write the input and output graphs to a stage-specific debug directory.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.boxes.general.DMaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.fln.copyfln.DCopyFlnConvert;
import converter.stages.newconverter.FlnConverter3;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import network.parser.logicToPhysical.flnL2P.common.DBroadcastL2P;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * class that responsible to break broadcast fln ops to smaller fln ops
 * fln that has broadcast mode - input and output shapes are not equal
 */
public class DBroadcastFlnConvert extends FlnConverter3 {
    /**
     * Stage name passed to the base class, also used as the prefix of the debug stage name, giving
     * "BroadcastFlnConvert_genSbGraph".
     */
    public static final String curStageName = "BroadcastFlnConvert";

    public DBroadcastFlnConvert() {
        super(curStageName);
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
        // The stage directory sits below the current global debug directory, so the graphs written
        // by this stage and its steps are kept apart from other stages.
        ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        String currentStageDebugDir = Calc.fullfile(new String[]{prevDebugDir, converterStage.getStageName()});
        converterStage.setStageDir(currentStageDebugDir);

        converterStage.writeInGraph(inGraph);
        //check if broadcast mode
        DBox curBox = (DBox) inGraph.getNodeByTag((String) FindNode.FindNodeTagsByType(inGraph, FlnBox.class.getSimpleName()).get(0));
        // Only the first FlnBox returned by the finder is checked, and that one result decides the
        // path for the whole graph.
        boolean broadcastMode = isBroadcastMode(curBox);

        // The output graph is written here too, so the stage directory holds an output graph
        // whichever branch runs.
        if (!broadcastMode) {//if not broadcast mode - only run the copy fln convert
            DCopyFlnConvert copyFlnConvert = new DCopyFlnConvert();
            NodeGraph outGraph = copyFlnConvert.perProcessConvert(inGraph);
            converterStage.writeOutGraph(outGraph);
            return outGraph;
        }

        // The steps run in this order, each consuming the graph returned by the previous step;
        // moving a step changes which boxes and shapes the later steps receive.
        NodeGraph afterdummyConvert = converterStage.execStep(new DBroadcastDummyConvertion(), inGraph);

        NodeGraph afterAddReshapeConvert = converterStage.execStep(new DBroadcastFlnReshapeBigNumOfDims(), afterdummyConvert);

        NodeGraph afterAddSlicesConvert = converterStage.execStep(new DBroadcastFlnSliceBigDimsConverter(), afterAddReshapeConvert);

        NodeGraph afterSliceBigTensorConvert = converterStage.execStep(new DBroadcastFlnSliceBigTotalSizeConverter(), afterAddSlicesConvert);

        NodeGraph afterBroadcasDuplicateConvert = converterStage.execStep(new DBroadcastDuplicateConvertion(), afterSliceBigTensorConvert);

        NodeGraph afterFlnsbConvert = converterStage.execStep(new DBroadcastConvertion(), afterBroadcasDuplicateConvert);

        NodeGraph maskSubTensorReshapeBigNumOfDims = converterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), afterFlnsbConvert);

        NodeGraph maskSubTensorFlnSliceBigDims = converterStage.execStep(new DMaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);

        // This last step rewrites only the nodes whose type name matches
        // MaskSubTensorForBigConvertorBox.
        NodeGraph outGraph = converterStage.execStep(new DMaskSubTensorConvert(MaskSubTensorForBigConvertorBox.class.getSimpleName()), maskSubTensorFlnSliceBigDims);
        converterStage.writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // No pre-processing is done; the graph is passed through unchanged.
        return inGraph;
    }

    @Override
    public void setSbPerProcessType() {
        // Registers the FlnBox simple class name as the box type this converter processes.
        setSbPerProcessType(FlnBox.class.getSimpleName());
    }

    /**
     * Returns true when the ifmap and ofmap shapes differ, or when their logic sizes differ along
     * the input's SIMD first dimension. For example, shapes [1,4] and [3,4] give true. Both logic
     * sizes are read at the dimension taken from the input descriptor.
     */
    private boolean isBroadcastMode(DBox box) {
        DTensorDesc inDesc = (DTensorDesc) box.getPortData(DBroadcastL2P.ifmapName);
        DTensorDesc outDesc = (DTensorDesc) box.getPortData(DBroadcastL2P.ofmapName);

        if ((!inDesc.getShape().equals(outDesc.getShape()))
                || (inDesc.getLogicSize(inDesc.getSimdFirstDim()) != outDesc.getLogicSize(inDesc.getSimdFirstDim()))
        ) {

            return true;
        }
        return false;
    }

}
