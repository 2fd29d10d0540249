/*
 * Stage that unites dimensions of TopK1DSb shapes. exec runs the inherited replaceAll over every
 * block of that type, getIdxToUnit chooses the one pair to merge, and getShapeBoxAfterUnits
 * supplies the replacement block.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;
import converter.stages.sb.blocks.TopK1DSb;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

public class TopkUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
            NodeGraph outGraph;
        outGraph = replaceAll(inGraph, TopK1DSb.class.getSimpleName());
            writeOutGraph(outGraph);
            return outGraph;
    }

    /**
     * Shapes with two or fewer dimensions come back unchanged with an empty pair list. With three
     * or more, index 1 is passed to Shape.uniteDimWithPrev and the pair (2, 1) is recorded, so
     * even a four-dimension shape yields just one pair.
     */
    @Override
    protected NewShapeParams getIdxToUnit(Shape oldShape, List<List<Integer>> listOfUnitableDims) {
        Shape newShape = new Shape(oldShape);
        List<Tuple2<Integer, Integer>> dimsToUniteList =
                new ArrayList<>();
        if (newShape.getNumOfDim()<=2)
            return new NewShapeParams(newShape, dimsToUniteList);

        Tuple2<Integer, Integer> dimsToUnite = new Tuple2<>(2, 1);

        newShape = Shape.uniteDimWithPrev(newShape,dimsToUnite.second);
        dimsToUniteList.add(dimsToUnite);

        return new NewShapeParams(newShape, dimsToUniteList);
    }


    @Override
    protected SizeConstrainShapeBox getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The original block comes from the interface through getShapeBox and is copy-constructed.
        TopK1DSb origNode =(TopK1DSb) ((SizeConstrainShapeInterface)sizeConstrainShapeInterface).getShapeBox();
        TopK1DSb newNode = new TopK1DSb(origNode);
        return newNode;
    }
}
