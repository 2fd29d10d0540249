/*
 * Rewrites copy-permute-interleave nodes so they keep fewer dimensions, by uniting input
 * dimensions and later splitting the matching output dimensions back. exec writes the input graph,
 * passes every CpPermutIntSb node to the inherited replaceAll and writes the result. The interface
 * overload of getIdxToUnit unpacks the node's main shape and simd indices into the shape-based
 * search loop. getDimsToSplit reruns that loop on the output shape, with the simd positions taken
 * from the permute list. getShapeBoxAfterUnits builds the rewritten node from the resulting list
 * of united pairs.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.graph.basic.NodeGraph;

public class GenericTransfromUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CpPermutIntSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    /**
     * Repeatedly asks findDimsToSqueez for a pair of dims, merges them in a copy of the shape and
     * records each pair, until the search reports -1. A simd index addresses shape position
     * index+1, which is why the comparisons below add one. Returns the merged shape together with
     * the ordered list of merged pairs.
     */
    protected NewShapeParams getIdxToUnit(Shape oldShape, List<List<Integer>> listOfUnitableDims, int simdOut, int simdIn) {
        Shape newShape = new Shape(oldShape);
        List<Tuple2<Integer, Integer>> dimsToUniteList = new ArrayList<>();
        // Local copy of the out-simd index, kept aligned with the shape as merges below it shift
        // its position down.
        int simdOutTemp = simdOut;
        while (true) {
            Tuple2<Integer, Integer> dimsToUnite = SizeConstrainsTools.findDimsToSqueez(newShape, listOfUnitableDims);
            // When the simd dims differ, a missing first dim also ends the search; when they are
            // equal, only a missing second dim does.
            if ((simdIn != simdOut && dimsToUnite.first == -1) || dimsToUnite.second == -1) {
                return new NewShapeParams(newShape, dimsToUniteList);
            }
            // If the pair's first dim is the out-simd dim, the merge is done at the second index
            // and the pair is stored swapped, so the recorded pair starts with the index actually
            // merged.
            if (simdIn != simdOut && dimsToUnite.first == simdOutTemp + 1) {
                newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.second);
                dimsToUnite = new Tuple2<>(dimsToUnite.second, dimsToUnite.first);
            } else if (dimsToUnite.second == simdOutTemp + 1) {
                newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.first);
            } else if (dimsToUnite.first > dimsToUnite.second) {
                newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.first);
            } else {
                newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.second);
            }
            dimsToUniteList.add(dimsToUnite);
            listOfUnitableDims = SizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(listOfUnitableDims, dimsToUnite);
            // A merge involving a dim before the out-simd dim moves it down one; e.g. out-simd 2
            // (shape dim 3) with pair (1,2) leaves out-simd 1.
            if (dimsToUnite.first < simdOutTemp + 1) {
                simdOutTemp--;
            }
        }
    }

    @Override
    protected NewShapeParams getIdxToUnit(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<List<Integer>> listOfUnitableDims){
        List<Integer> mainInputShape = sizeConstrainShapeInterface.getMainShapeToUniteBy();
        ShapeBox origNode = sizeConstrainShapeInterface.getShapeBox();
        // The cast means only CpPermutIntSb nodes may reach this override; the search runs on the
        // node's main shape.
        return getIdxToUnit(new Shape(mainInputShape),listOfUnitableDims, ((CpPermutIntSb) origNode).getOutSimdIdx(),((CpPermutIntSb) origNode).getInSimdIdx());
    }

    @Override
    protected List<Tuple2<Integer, Integer>> getDimsToSplit(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> dimsToUniteList){
        ShapeBox origNode = sizeConstrainShapeInterface.getShapeBox();
        // Positions of the in- and out-simd dims within the permute list, i.e. where each lands in
        // the output.
        int simdInOut=((CpPermutIntSb) origNode).getPermuteIndexs().indexOf(((CpPermutIntSb) origNode).getInSimdIdx());
        int simdOutOut=((CpPermutIntSb) origNode).getPermuteIndexs().indexOf(((CpPermutIntSb) origNode).getOutSimdIdx());
        List<List<Integer>> unitableDimsOutput=new ArrayList<>(TransformTools.getListOfUnitableDimsOfSize1(((CpPermutIntSb) origNode).getOutPortData().getMant(), simdInOut, simdOutOut));
        // Runs the same search on the output shape with the simd indices at their output
        // positions, so the pairs it finds are the splits to apply.
        List<Tuple2<Integer, Integer>> idicesToSplit = getIdxToUnit(new Shape(((CpPermutIntSb) origNode).getOutPortData().getMant()), unitableDimsOutput, simdOutOut, simdInOut).dimsToUniteList;
        // Reversed so the list is returned in the opposite order of the merges that produced it.
        Collections.reverse(idicesToSplit);
        return idicesToSplit;
    }

    @Override
    protected SizeConstrainShapeBox getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        CpPermutIntSb origNode = (CpPermutIntSb) sizeConstrainShapeInterface.getShapeBox();
        // Maps each old input dim to its position after the recorded merges.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(origNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDim);
        CpPermutIntSb newNode = new CpPermutIntSb(origNode);
        List<Integer> newPermuteList = GenericTransformFlnReshapeBigNumOfDims.getNewPermuteIdices(listOfUnitedDim, newNode.getPermuteIndexs(), newNode.getInSimdIdx(), newNode.getOutSimdIdx());
        // Simd indices are shifted by one into shape positions for the lookup and shifted back
        // afterwards.
        int newSimdIn = mapFromOldDimToNewDim.get(newNode.getInSimdIdx() + 1) - 1;
        int newSimdOut = mapFromOldDimToNewDim.get(newNode.getOutSimdIdx() + 1) - 1;
        newNode.setParamData("permuteList", newPermuteList);
        newNode.setParamData("simdInIdx", newSimdIn);
        newNode.setParamData(CpPermutIntSb.outSimdIdx, newSimdOut);
        return newNode;
    }


}
