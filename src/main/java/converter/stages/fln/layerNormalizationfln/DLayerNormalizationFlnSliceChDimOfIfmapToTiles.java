/*
 * Slices the channel dimension of the LayerBatchNormalizationBox input into tiles, using the
 * generic slice-and-concat flow inherited from DGenericAddSlicesConvertion_1. exec checks only the
 * first such box found and skips slicing altogether when its input shape at index 2 is above 1.
 * Otherwise replaceAll processes every box of that type. getSlicesAndConcatsParams sets the slice
 * size for each input, and getDBoxAfterSlices gives each slice a copy of the original box.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.LayerBatchNormalizationBox;

import java.util.Map;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DLayerNormalizationFlnSliceChDimOfIfmapToTiles extends DGenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        //check if LayerNormalizationFln slice should be done (check if was done already by checking if layer batch normalization groups > 1)
        String lbnName = LayerBatchNormalizationBox.class.getSimpleName();
        // get(0) needs at least one LayerBatchNormalizationBox in the graph and throws on an empty
        // tag list.
        String lbnTag = FindNode.FindNodeTagsByType(inGraph,lbnName).get(0);
        LayerBatchNormalizationBox lbnBox = (LayerBatchNormalizationBox)inGraph.getNodeByTag(lbnTag);
        // Shape index 2 of input 0 is read as the groups count.
        int groupsNum = (int)lbnBox.getInPort(0).getShape().get(2);
        // A groups count above 1 returns the graph untouched; a count of 1 or less runs the
        // channel slicing.
        NodeGraph outGraph = groupsNum > 1 ? inGraph :
                replaceAll(inGraph,lbnName);
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface){
        LayerBatchNormalizationBox curNode=(LayerBatchNormalizationBox)sizeConstrainSliceInterface.getDBox();
        int groupsNum = (int)curNode.getInPortData(0).getShape().get(2);
        DLayerNormalizationChSliceAndConcatParams layerNormalizationChSliceAndConcatParams = new  DLayerNormalizationChSliceAndConcatParams(curNode);
        // Input 0 is sliced in chunks of 32, and inputs 1 to 4 scale with this box's groups count:
        // with groupsNum 1 the sizes are 32, 1, 2, 1, 2. Inputs 5 to 7 get no size here.
        layerNormalizationChSliceAndConcatParams.setSliceSizePerDimPerInput(curNode.getInPortName(0),32);
        layerNormalizationChSliceAndConcatParams.setSliceSizePerDimPerInput(curNode.getInPortName(1),1*groupsNum);
        layerNormalizationChSliceAndConcatParams.setSliceSizePerDimPerInput(curNode.getInPortName(2),2*groupsNum);
        layerNormalizationChSliceAndConcatParams.setSliceSizePerDimPerInput(curNode.getInPortName(3),1*groupsNum);
        layerNormalizationChSliceAndConcatParams.setSliceSizePerDimPerInput(curNode.getInPortName(4),2*groupsNum);

        // Called only after every per-input slice size is set.
        layerNormalizationChSliceAndConcatParams.initParams();
        return layerNormalizationChSliceAndConcatParams;
    }

    /**
     * Ignores the slice map and the position arguments; every slice gets a fresh copy of the
     * original box.
     */
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int boxNum, int totalNumOfBoxes) {
        LayerBatchNormalizationBox newNode = new LayerBatchNormalizationBox((LayerBatchNormalizationBox)sizeConstrainSliceInterface.getDBox() );
        return newNode;
    }
}
