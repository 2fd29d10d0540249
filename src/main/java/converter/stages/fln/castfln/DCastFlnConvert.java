/*
 * Converts cast Fln nodes through the boxes pipeline. preProcessConvert runs DCastConvertion, then
 * adds reshapes, unites dims, slices big dims and slices for the maximum total size, then removes
 * placeholders. It returns the resulting graph rather than storing it. setSbPerProcessType
 * registers the CastBox type name with the base converter.
 */
package converter.stages.fln.castfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.boxes.CastBox;

import services.graph.basic.NodeGraph;

public class DCastFlnConvert extends FlnConverter3 {

    public static final String curStageName = "CastFlnConvert";

    public DCastFlnConvert()
    {
        super(curStageName);
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph)
    {
        ConverterStage converterStage = new ConverterStage(curStageName+"_genSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        // Step output is written under the current debug directory joined with
        // "CastFlnConvert_genSbGraph".
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(inGraph);

        NodeGraph afterFlnsbConvert = converterStage.execStep(new DCastConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = converterStage.execStep(new DCastFlnReshapeBigNumOfDims(), afterFlnsbConvert);
        // Here dims are united before the big-dims slicing, the reverse of the order in
        // CastFlnConvert. Each step consumes the previous step's graph.
        NodeGraph afterAddUniteDims = converterStage.execStep(new DCastFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddReshapeConvert);
        NodeGraph afterAddSlicesConvert = converterStage.execStep(new DCastFlnSliceBigDimsConverter(), afterAddUniteDims);
        NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep(new DCastFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesConvert);
        NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterAddSlicesForMaxTotalSize);
        return removePH;
    }

    @Override
    public void setSbPerProcessType()
    {
        // The simple class name of CastBox is the type string passed to the base class.
        this.setSbPerProcessType(CastBox.class.getSimpleName());
    }

}
