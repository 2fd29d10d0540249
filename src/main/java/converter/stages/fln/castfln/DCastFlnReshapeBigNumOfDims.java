/*
 * Adjusts CastBox nodes when the inherited reshape conversion merges a pair of adjacent
 * dimensions. exec hands every node whose type name is CastBox to the inherited replaceAll,
 * between writeInGraph and writeOutGraph. The base class calls getDBoxAfterReshape for each
 * affected box, and the override rewrites the box's simdOutIdx parameter so it still points at the
 * same data after the merge.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.CastBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DCastFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CastBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap,
                                                               DSizeConstrainShapeInterface sizeConstrainShapeInterface,
                                                               Tuple2<Integer, Integer> listOfUnitedDim) {
        // The index map is built from the original box's input shape and the single merged pair,
        // wrapped in a one-element list; the map is then read by old dimension index to get the
        // new index.
        List<Integer> mapFromOldDimToNewDim = DSizeConstrainsTools.getMapFromOldDimToNewDim(((CastBox)sizeConstrainShapeInterface.getDBox()).getInPortData(0).getShape(), List.of(listOfUnitedDim));
        // The parameter change is made on a new CastBox built from the original, and that new box
        // is what the method returns.
        CastBox cast = new CastBox((CastBox)sizeConstrainShapeInterface.getDBox());
        // simdOutIdx is an old dimension index, so it is passed through the map; a simd dimension
        // that falls inside the merged pair takes the index of the merged dimension.
        int newsimdIdx = mapFromOldDimToNewDim.get(cast.getParamData("simdOutIdx").getInt());
        cast.setParamData("simdOutIdx", newsimdIdx);
        return cast;
    }
}
