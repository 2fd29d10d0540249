/*
 * Rebuilds ConcatSizeConstrainsBox nodes after the inherited reshape stage unites a pair of
 * dimensions. exec runs replaceAll over boxes of that class name between the graph logging calls.
 * getDBoxAfterReshape copies the box and moves its concat dimension index into the post-unite
 * numbering.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DConcatFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> UniteDim) {
        ConcatSizeConstrainsBox newNode = new ConcatSizeConstrainsBox((ConcatSizeConstrainsBox) sizeConstrainShapeInterface);
        // The map comes from input port 0's shape and the single united pair. reshapeInputsMap is
        // not read here.
        List<Integer> mapFromOldDimToNewDim = DSizeConstrainsTools.getMapFromOldDimToNewDim(newNode.getInPortData(0).getShape(),List.of(UniteDim));
        int newconcatDimIdx = mapFromOldDimToNewDim.get(newNode.getParamData(ConcatSizeConstrainsBox.concatDimIdxName).getInt());
        // Only the concat dim index is remapped; the copy keeps every other parameter as it was.
        newNode.setConcatDimIdx(newconcatDimIdx);
        return newNode;
    }
}
