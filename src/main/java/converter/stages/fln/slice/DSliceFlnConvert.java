/*
 * Runs the slice FLN conversion as a fixed chain of stages. Each stage receives the graph produced
 * by the one before it through sbConverterStage.execStep. After the four common stages, the
 * oneDFlag of a FlnBox picks one of two branches: the one-dimensional branch goes through the mask
 * sub-tensor stages, and the other goes through the tensor max total size stage. Both branches end
 * with DSliceConversion and then place holder removal. The utilization step returns its input
 * unchanged.
 */
package converter.stages.fln.slice;

import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DSliceFlnConvert extends FlnConverter3
{

    public DSliceFlnConvert()
    {
        super("SliceFln");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph)
    {
        NodeGraph afterDummyConvert = sbConverterStage.execStep(new converter.stages.fln.slice.DSliceDummyConversion(), inGraph);
        NodeGraph nofDimConvert = sbConverterStage.execStep(new converter.stages.fln.slice.DSliceFlnReshapeBigNumOfDims(), afterDummyConvert);
        NodeGraph afterAddSliceLogic = sbConverterStage.execStep(new DSliceFlnAddLogicSliceConverter(), nofDimConvert);
        NodeGraph bigDimConvert = sbConverterStage.execStep(new converter.stages.fln.slice.DSliceFlnSliceBigDimsConverter(), afterAddSliceLogic);

        // The flag is read from the graph passed in, not from the converted one, and only the
        // first FlnBox found is checked. If there is no FlnBox, get(0) throws
        // IndexOutOfBoundsException.
        List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, FlnBox.class.getSimpleName());
        FlnBox curNode = (FlnBox) inGraph.getNodeByTag(foundTags.get(0));
        boolean isSliceOneDim = curNode.getParamData("oneDFlag").getBoolean();
        
        NodeGraph outGraph;
        if (isSliceOneDim == false) {
            outGraph = sbConverterStage.execStep(new converter.stages.fln.slice.DSliceFlnSlicesForTensorMaxTotalSizeConversion(), bigDimConvert);
        }
        else
        {
            NodeGraph maskSubTensorReshapeBigNumOfDims = sbConverterStage.execStep(new converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims(), bigDimConvert);        
            NodeGraph maskSubTensorFlnSliceBigDims = sbConverterStage.execStep(new converter.stages.boxes.general.DMaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
            outGraph   = sbConverterStage.execStep(new converter.stages.boxes.general.DMaskSubTensorConvert(MaskSubTensorForBigConvertorBox.class.getSimpleName()), maskSubTensorFlnSliceBigDims);   
        }
        
        // Both branches join here, so DSliceConversion and place holder removal always run last.
        NodeGraph changeFlnSbToSliceSbConvert = sbConverterStage.execStep(new converter.stages.fln.slice.DSliceConversion(), outGraph);
        NodeGraph removePH = converter.stages.boxes.general.DRemovePlaceHolder.replaceAll(changeFlnSbToSliceSbConvert);
        return removePH;
    }

    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph)
    {
        // Do nothing
        return inGraph;
    }

    /**
     * Registers the simple name of CopyZpBox as the per-process box type.
     */
    @Override
    public void setSbPerProcessType()
    {
        setSbPerProcessType(CopyZpBox.class.getSimpleName());
    }

}
