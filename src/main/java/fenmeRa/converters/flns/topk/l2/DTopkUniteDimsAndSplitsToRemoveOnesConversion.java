/*
 * Stage that unites dimensions of TopK1DBox shapes. exec runs the inherited replaceAll over every
 * node of that type, getIdxToUnit picks the dimensions to merge, and getShapeBoxAfterUnits gives
 * the replacement box.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.TopK1DBox;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

public class DTopkUniteDimsAndSplitsToRemoveOnesConversion extends DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph;
        outGraph = replaceAll(inGraph, TopK1DBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;    }

    /**
     * Merges at most one pair per call. With one or zero dimensions, the shape comes back
     * unchanged with an empty pair list. Otherwise, index 0 (the tuple's second element) is passed
     * to Shape.uniteDimWithNext and the pair (1, 0) is recorded, so even a three-dimension shape
     * yields one pair.
     */
    @Override
    protected NewShapeParams getIdxToUnit(Shape oldShape, List<List<Integer>> listOfUnitableDims) {
        Shape newShape = new Shape(oldShape);
        List<Tuple2<Integer, Integer>> dimsToUniteList =
                new ArrayList<>();
        if (newShape.getNumOfDim()<=1)
            return new NewShapeParams(newShape, dimsToUniteList);

        Tuple2<Integer, Integer> dimsToUnite = new Tuple2<>(1, 0);

        newShape = Shape.uniteDimWithNext(newShape,dimsToUnite.second);
        dimsToUniteList.add(dimsToUnite);

        return new NewShapeParams(newShape, dimsToUniteList);
    }

    @Override
    protected DSizeConstrainShapeInterface getShapeBoxAfterUnits(DSizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The original box is taken from the interface through getDBox and then copy-constructed.
        TopK1DBox origNode =(TopK1DBox) ((DSizeConstrainShapeInterface)sizeConstrainShapeInterface).getDBox();
        TopK1DBox newNode = new TopK1DBox(origNode);
        return newNode;
    }

}
