package dsp.etdmodel.newboxes.api;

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

    public NewShapeParams(List<Integer> newShape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        this(new Shape(newShape), dimsToUniteList);
    }

    public NewShapeParams(NewShapeParams other) {
        this(new Shape(other.newShape), new ArrayList<>(other.dimsToUniteList));
    }
}
