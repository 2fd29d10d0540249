package dsp.etdmodel.newboxes.api;

import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;

import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape after uniting dims, and the pairs of dims united to reach it, in order.
 */
public class NewShapeParams {
    public Shape newShape;
    public List<Tuple2<Integer, Integer>> dimsToUniteList;

    public NewShapeParams(Shape newShape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        this.newShape = newShape;
        this.dimsToUniteList = dimsToUniteList;
    }

    /**
     * The shape that uniting the pairs of dimsToUniteList, in order, makes of shape: the larger
     * dim of each pair joins the one before it.
     */
    public NewShapeParams(List<Integer> shape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        this(new Shape(SizeConstrainsTools.getShapeAfterUnitDims(shape, dimsToUniteList)), dimsToUniteList);
    }

    public NewShapeParams(NewShapeParams other) {
        this(new Shape(other.newShape), new ArrayList<>(other.dimsToUniteList));
    }
}
