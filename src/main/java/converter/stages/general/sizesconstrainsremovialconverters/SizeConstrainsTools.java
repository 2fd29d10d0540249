/*
 * Static helpers that track dim indices while neighbouring dims of a tensor shape are united. They
 * reduce shapes, remap old indices to new ones, pick a size-1 dim to squeeze, read which dim a
 * slice box cuts, and shift the unitable and sliceable index lists after a unite. Each pair of
 * dims acts through its larger index, the one that disappears. Pairs in a list are applied in
 * order, so each pair must be given in the coordinates left by the pairs before it.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

public class SizeConstrainsTools {

    /**
     * Both before-slice shapes are reduced with the same pair list, so input and output stay in
     * step.
     */
    public static void setNewInputAndOutputBeforeSlice(SizeConstrainShapeBox origNode, SizeConstrainShapeBox newNode, List<Tuple2<Integer, Integer>> ListOfUnitedDims) {
        newNode.setInputShapeBeforeSlices(getShapeAfterUnitDims(origNode.getInputShapeBeforeSlices(), ListOfUnitedDims));
        newNode.setOutputShapeBeforeSlices(getShapeAfterUnitDims(origNode.getOutputShapeBeforeSlices(), ListOfUnitedDims));
    }

    /**
     * Works on a new list and feeds each step's result into the next call, so a later pair is read
     * against the already reduced shape; an empty pair list returns an unchanged copy.
     */
    public static List<Integer> getShapeAfterUnitDims(List<Integer> originShape, List<Tuple2<Integer, Integer>> ListOfUnitedDims) {
        List<Integer> newShape = new ArrayList<>(originShape);
        for (Tuple2<Integer, Integer> unitedDim : ListOfUnitedDims) {
            int biggerDim = unitedDim.first > unitedDim.second ? unitedDim.first : unitedDim.second;
            newShape = Shape.uniteDimWithPrev(new Shape(newShape), biggerDim).getDimSizes();
        }
        return newShape;
    }

    /**
     * Returns the first dim, scanning from 0, whose increment is not 1, whose length differs from
     * the input data's size, or whose offset is not 0, paired with that length; later cut dims are
     * ignored, and null means no dim is cut. For input size [4,8], length [4,3], increment [1,1]
     * and offset [0,0], dim 0 passes and dim 1 gives (1,3).
     */
    public static Tuple2<Integer, Integer> getSliceIdxAndSliceSize(SliceSb sliceSb) {
        for (int i = 0; i < sliceSb.getIncShape().getNumOfDim(); i++)
            if (sliceSb.getIncShape().getDimSizes(i) != 1 || sliceSb.getLengthShape().getDimSizes(i) != ((SbData) sliceSb.getPortData(SliceSb.inPort)).getMant().getDimSizes(i) || sliceSb.getOffsetShape().getDimSizes(i) != 0)
                return new Tuple2<>(i, sliceSb.getLengthShape().getDimSizes(i));
        return null;
    }

    /**
     * Starts from the identity map and, for each pair, lowers by one every entry whose current new
     * index is at or above the pair's larger dim, so the absorbed dim lands on its left neighbour.
     * For 4 dims with pairs (1,2) then (0,1), [0,1,2,3] becomes [0,1,1,2] and then [0,0,0,1].
     */
    public static List<Integer> getMapFromOldDimToNewDim(List<Integer> origshape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        List<Integer> mapFromOldDimToNewDim = new ArrayList<>();
        for (int i = 0; i < origshape.size(); i++)
            mapFromOldDimToNewDim.add(i);

        for (Tuple2<Integer, Integer> dimsToUnit : dimsToUniteList) {
            int biggerUniteDim = dimsToUnit.first > dimsToUnit.second ? dimsToUnit.first : dimsToUnit.second;
            for (int i = 0; i < mapFromOldDimToNewDim.size(); i++) {
                if (biggerUniteDim <= mapFromOldDimToNewDim.get(i))
                    mapFromOldDimToNewDim.set(i, mapFromOldDimToNewDim.get(i) - 1);
            }
        }
        return mapFromOldDimToNewDim;
    }

    /**
     * The dims may be given in either order, but they must be adjacent and share one group.
     */
    public static boolean twoDimsAreUniteable(Shape inputShape, List<List<Integer>> listOfUnitableDimList, int dim1, int dim2) {
        if (dim1 + 1 != dim2 && dim2 + 1 != dim1)
            return false;
        for (List<Integer> unitableDimList : listOfUnitableDimList)
            if (unitableDimList.contains(dim1) && unitableDimList.contains(dim2)) //only allow unites if both dims are in the same unitable group
                return true;

        return false;
    }


    /**
     * For each i from 2 upward it tries the pair with i-1 first; for i of 1 or more it tries the
     * pair with i+1, unless i is the last dim. So dim 0 is never returned, and a 2-dim shape
     * always gives (-1,-1). The first element is the size-1 dim, or i when both are 1. For shape
     * [2,5,1,7] with group [1,2,3], i=1 pairs forward with dim 2 of size 1 and returns (2,1).
     */
    public static Tuple2<Integer, Integer> findDimsToSqueez(Shape inputShape, List<List<Integer>> listOfUnitableDimList) {
        /*
            looking for two neighbouring dims that are unitable with each other and where one of them equals 1.
            padding rules are not checked here!
         */
        for (int i = 1; i < inputShape.getNumOfDim(); i++) {
            if (i != 1 && twoDimsAreUniteable(inputShape, listOfUnitableDimList, i, i - 1) &&
                    (inputShape.getDimSizes(i) == 1 || inputShape.getDimSizes(i - 1) == 1)) {
                if (inputShape.getDimSizes(i) == 1) {
                    return new Tuple2<>(i, i - 1);
                } else
                    return new Tuple2<>(i - 1, i);
            } else if (i != inputShape.getNumOfDim() - 1 && twoDimsAreUniteable(inputShape, listOfUnitableDimList, i, i + 1) &&
                    (inputShape.getDimSizes(i) == 1 || inputShape.getDimSizes(i + 1) == 1)) {
                if (inputShape.getDimSizes(i) == 1) {
                    return new Tuple2<>(i, i + 1);
                } else
                    return new Tuple2<>(i + 1, i);
            }
        }
        return new Tuple2<>(-1, -1);
    }

    /**
     * Each group drops the larger dim of the pair, and every higher index shifts down by one.
     * indexOf is taken on the unshifted list, and remove(int) deletes by position, so the matching
     * entry goes. Groups [[1,2,3],[4]] with pair (2,1) become [[1,2],[3]].
     */
    public static List<List<Integer>> updatelistOfUnitableDimListAfterUnite(List<List<Integer>> listOfUnitableDimList, Tuple2<Integer, Integer> dimsToUnit) {
        List<List<Integer>> newListOfUnitableDimList = new ArrayList<>();
        int biggerUniteDim = dimsToUnit.first > dimsToUnit.second ? dimsToUnit.first : dimsToUnit.second;
        for (List<Integer> listOfUnitableDim : listOfUnitableDimList) {
            List<Integer> newlistOfUnitableDim = new ArrayList<>(listOfUnitableDim); // copy list
            for (int i = 0; i < listOfUnitableDim.size(); i++) { //update dims after unite to reflect new change in ordering of dims.
                if (listOfUnitableDim.get(i) > biggerUniteDim)
                    newlistOfUnitableDim.set(i, listOfUnitableDim.get(i) - 1);
            }
            if (listOfUnitableDim.indexOf(biggerUniteDim) >= 0) { //if current listOfUnitableDim has a dim to remove, remove it from new listOfUnitableDim
                newlistOfUnitableDim.remove(listOfUnitableDim.indexOf(biggerUniteDim));
            }
            newListOfUnitableDimList.add(newlistOfUnitableDim);
        }
        return newListOfUnitableDimList;
    }

    /**
     * The same shift and removal, applied to one flat list: [0,2,3] with pair (1,2) becomes [0,2].
     */
    public static List<Integer> updatelistOfSliceableDimListAfterUnite(List<Integer> listOfSliceableDimList, Tuple2<Integer, Integer> dimsToUnit) {
        List<Integer> newListOfSliceableDimList = new ArrayList<>(listOfSliceableDimList); // copy list
        int biggerUniteDim = dimsToUnit.first > dimsToUnit.second ? dimsToUnit.first : dimsToUnit.second;
        for (int i = 0; i < listOfSliceableDimList.size(); i++) { //update dims after unite to reflect new change in ordering of dims.
            if (listOfSliceableDimList.get(i) > biggerUniteDim)
                newListOfSliceableDimList.set(i, listOfSliceableDimList.get(i) - 1);
        }
        if (listOfSliceableDimList.indexOf(biggerUniteDim) >= 0) //if current listOfSliceableDimList has a dim to remove, remove it from new list
            newListOfSliceableDimList.remove(listOfSliceableDimList.indexOf(biggerUniteDim));
        return newListOfSliceableDimList;
    }
}
