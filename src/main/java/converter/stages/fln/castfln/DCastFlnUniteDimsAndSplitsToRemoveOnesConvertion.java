/*
 * Rewrites CastBox nodes when the inherited conversion merges dimensions to remove size-one
 * dimensions. exec passes the CastBox nodes to replaceAll, and the base calls
 * getShapeBoxAfterUnits with the list of merged pairs. The override remaps simdOutIdx to the new
 * numbering and resets quantization info that has more than one min/max entry.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.CastBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

public class DCastFlnUniteDimsAndSplitsToRemoveOnesConvertion extends DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CastBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getShapeBoxAfterUnits(DSizeConstrainShapeInterface sizeConstrainShapeInterface,
                                                                 List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // All changes are made on a new CastBox built from the given box, and that new box is
        // returned.
        CastBox cast = new CastBox((CastBox)sizeConstrainShapeInterface);
        // Unlike the reshape variant, the whole list of merged pairs is applied at once, and the
        // list is taken from the new box's input shape.
        List<Integer> mapFromOldDimToNewDim = DSizeConstrainsTools.getMapFromOldDimToNewDim(cast.getInPortData(0).getShape(), listOfUnitedDim);
        // The map is indexed by the old dimension, so the old simdOutIdx is looked up directly.
        int newsimdIdx = mapFromOldDimToNewDim.get(cast.getParamData("simdOutIdx").getInt());
        cast.setParamData("simdOutIdx", newsimdIdx);

        DTensorDesc inDesc = (DTensorDesc)cast.getPortData(cast.getInPortName());
        // A min/max list with more than one entry means the axes and min/max lists of both the
        // input and the output descriptors are emptied.
        if(inDesc.getQinfo().getMinMaxList().size() > 1) {
            ((DTensorDesc)cast.getPortData(cast.getInPortName())).getQinfo().setAxes(new ArrayList<>());
            ((DTensorDesc)cast.getPortData(cast.getInPortName())).getQinfo().setMinMaxList(new ArrayList<>());
            ((DTensorDesc)cast.getPortData(cast.getOutPortName())).getQinfo().setAxes(new ArrayList<>());
            ((DTensorDesc)cast.getPortData(cast.getOutPortName())).getQinfo().setMinMaxList(new ArrayList<>());
        }
        return cast;
    }
}
