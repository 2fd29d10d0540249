/*
 * A relu form of the generic unite-dims-and-splits stage that exec applies only to ReluBox nodes,
 * writing the graph before and after. The hook returns a ReluBox copied from the given one.
 */
package converter.stages.fln.relu;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.ReluBox;

import java.util.List;

import services.graph.basic.NodeGraph;

public class DReluFlnUniteDimsAndSplitsToRemoveOnesConvertion extends DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ReluBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected DSizeConstrainShapeInterface getShapeBoxAfterUnits(DSizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The list of united dim pairs is not read, so the result depends only on the given box.
        ReluBox reluSb = new ReluBox((ReluBox) sizeConstrainShapeInterface);
        return reluSb;
    }

}
