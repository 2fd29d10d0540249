/*
 * Hooks MaskSubTensorForBigConvertorBox nodes into the generic reshape conversion, which unites a
 * pair of dimensions. For each reshaped node it supplies a copy whose masked dimension index is
 * moved to match the new shape.
 */
package converter.stages.sb.general.maskSubTensor;

import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class MaskSubTensorReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1{
    public MaskSubTensorReshapeBigNumOfDims(){};

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, MaskSubTensorForBigConvertorBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(
            Map<String, DBox1In1Out> reshapeInputsMap,
            DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> UniteDim) {
        MaskSubTensorForBigConvertorBox newNode = new MaskSubTensorForBigConvertorBox((MaskSubTensorForBigConvertorBox) sizeConstrainShapeInterface, false);
        // The map is built from the original input shape and the united pair; indexed by old
        // dimension, it gives the dimension that position occupies after the reshape, and it is
        // used to update dimIdx.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(((MaskSubTensorForBigConvertorBox)sizeConstrainShapeInterface).getInPortData(0).getShape(), Arrays.asList(UniteDim));;
        int newDimIdx = mapFromOldDimToNewDim.get(newNode.getDimIdx());
        newNode.setDimIdx(newDimIdx);
        return newNode;
    }
}
