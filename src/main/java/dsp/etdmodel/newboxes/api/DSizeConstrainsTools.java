package dsp.etdmodel.newboxes.api;

import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Dim bookkeeping for the unite and slice conversions of boxes. Box shapes have no SIMD lane
 * dim, so every dim may take part in a unite.
 */
public class DSizeConstrainsTools {

    /**
     * Applies the unites in order; each pair unites its bigger dim with the one before it.
     */
    public static List<Integer> getShapeAfterUnitDims(List<Integer> originShape, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        return SizeConstrainsTools.getShapeAfterUnitDims(originShape, listOfUnitedDims);
    }

    /**
     * Maps each old dim index to its index after the unites: 4 dims and the pair (1,2) give
     * [0,1,1,2].
     */
    public static List<Integer> getMapFromOldDimToNewDim(List<Integer> origShape, List<Tuple2<Integer, Integer>> dimsToUniteList) {
        return SizeConstrainsTools.getMapFromOldDimToNewDim(origShape, dimsToUniteList);
    }

    /**
     * The first pair of unitable neighbours of which one has size 1: the size-1 dim first, its
     * neighbour second; (-1,-1) when there is none. Padding is not checked here.
     */
    public static Tuple2<Integer, Integer> findDimsToSqueez(Shape inputShape, List<List<Integer>> listOfUnitableDimList) {
        for (int i = 0; i < inputShape.getNumOfDim() - 1; i++) {
            if (SizeConstrainsTools.twoDimsAreUniteable(inputShape, listOfUnitableDimList, i, i + 1)
                    && (inputShape.getDimSizes(i) == 1 || inputShape.getDimSizes(i + 1) == 1)) {
                if (inputShape.getDimSizes(i) == 1) {
                    return new Tuple2<>(i, i + 1);
                }
                return new Tuple2<>(i + 1, i);
            }
        }
        return new Tuple2<>(-1, -1);
    }

    /**
     * The pair of unitable neighbours with the smallest product and no padding between them (the
     * first on a tie), lower dim first; (-1,-1) when there is none.
     */
    public static Tuple2<Integer, Integer> findSmallestDimsToUnite(DTensorDesc desc, List<List<Integer>> listOfUnitableDimList) {
        List<Integer> shape = desc.getShape();
        Shape inputShape = new Shape(shape);
        List<Integer> prePad = desc.getLogicInfo().getPrePad();
        List<Integer> postPad = desc.getLogicInfo().getPostPad();
        int minDim = -1;
        int minSize = Integer.MAX_VALUE;
        for (int i = 0; i < shape.size() - 1; i++) {
            if (!SizeConstrainsTools.twoDimsAreUniteable(inputShape, listOfUnitableDimList, i, i + 1)) {
                continue;
            }
            boolean padBetween = !postPad.isEmpty() && !prePad.isEmpty()
                    && (postPad.get(i) != 0 || prePad.get(i + 1) != 0);
            if (padBetween && shape.get(i) != 1 && shape.get(i + 1) != 1) {
                continue;
            }
            int size = shape.get(i) * shape.get(i + 1);
            if (size < minSize) {
                minSize = size;
                minDim = i;
            }
        }
        return minDim < 0 ? new Tuple2<>(-1, -1) : new Tuple2<>(minDim, minDim + 1);
    }

    /**
     * Drops the bigger dim of the pair from the groups and shifts the dims above it down by one.
     */
    public static List<List<Integer>> updatelistOfUnitableDimListAfterUnite(List<List<Integer>> listOfUnitableDimList, Tuple2<Integer, Integer> dimsToUnite) {
        List<List<Integer>> newListOfUnitableDimList = new ArrayList<>();
        for (List<Integer> listOfUnitableDim : listOfUnitableDimList) {
            newListOfUnitableDimList.add(updatelistOfSliceableDimListAfterUnite(listOfUnitableDim, dimsToUnite));
        }
        return newListOfUnitableDimList;
    }

    public static List<Integer> updatelistOfSliceableDimListAfterUnite(List<Integer> listOfDims, Tuple2<Integer, Integer> dimsToUnite) {
        List<Integer> newListOfDims = new ArrayList<>(listOfDims);
        int biggerUniteDim = Math.max(dimsToUnite.first, dimsToUnite.second);
        for (int i = 0; i < listOfDims.size(); i++) {
            if (listOfDims.get(i) > biggerUniteDim) {
                newListOfDims.set(i, listOfDims.get(i) - 1);
            }
        }
        if (listOfDims.indexOf(biggerUniteDim) >= 0) {
            newListOfDims.remove(listOfDims.indexOf(biggerUniteDim));
        }
        return newListOfDims;
    }
}
