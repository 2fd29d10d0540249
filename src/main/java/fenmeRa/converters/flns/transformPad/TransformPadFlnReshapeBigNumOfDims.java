/*
 * Rewrites a pad-and-copy node after dimensions of its input are merged by inserted reshapes, so
 * its pad and slice parameters index the new, smaller dimension list. The base class picks which
 * dims to unite and calls getShapeBoxAfterReshape with the pairs. The method maps each old dim to
 * its new index, carries over the single padded dim and the single sliced dim, and resets
 * everything else to defaults.
 */
package fenmeRa.converters.flns.transformPad;

import fenmeRa.converters.flns.pad.PadDummyConvertion;

import converter.stages.fln.slice.SliceDummyConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class TransformPadFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface curNode, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) curNode);
        // The old input shape and the united-dim pairs are used only to find the sliced dim and to
        // build the old-to-new index map.
        List<Integer> origShape = newNode.getInPortData(0).getMant().getDimSizes();
        List<Integer> mapFromOldDimToNewDim =  SizeConstrainsTools.getMapFromOldDimToNewDim(newNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDims);

        List<Integer> oldPadBefore = new ArrayList<>(newNode.getParamData("prePadAfter").getIntList());
        List<Integer> oldPadAfter = new ArrayList<>(newNode.getParamData("postPadAfter").getIntList());
        List<Integer> oldSliceInc = new ArrayList<>(newNode.getParamData("sliceInc").getIntList());
        List<Integer> oldSliceOffset = new ArrayList<>(newNode.getParamData("sliceOffset").getIntList());
        List<Integer> oldSliceLength = new ArrayList<>(newNode.getParamData("sliceLength").getIntList());

        // The new rank is the number of distinct target indices. For example, the map [0,0,1,2]
        // gives 3 dims, and a pad on old dim 2 moves to new dim 1.
        int newNumOfDims =  new HashSet<>(mapFromOldDimToNewDim).size();
        // Pads and offsets start at 0 everywhere, so only the carried-over pad and slice dims hold
        // nonzero values.
        List<Integer> newPadBefore = new ArrayList<>(Collections.nCopies(newNumOfDims, 0));
        List<Integer> newPadAfter = new ArrayList<>(Collections.nCopies(newNumOfDims, 0));
        // Increment and length lists go through the same dim-uniting rule as the shape, so their
        // sizes match the new rank.
        List<Integer> newSliceInc = SizeConstrainsTools.getShapeAfterUnitDims(oldSliceInc, listOfUnitedDims);
        List<Integer> newSliceOffset = new ArrayList<>(Collections.nCopies(newNumOfDims, 0));
        List<Integer> newSliceLength = SizeConstrainsTools.getShapeAfterUnitDims(oldSliceLength, listOfUnitedDims);

        // Both helpers return a negative index when nothing is padded or sliced, which leaves the
        // defaults untouched.
        int padIdx = PadDummyConvertion.getPadIdx(oldPadBefore, oldPadAfter);
        int sliceIdx = SliceDummyConvertion.getSliceIdx(oldSliceOffset, oldSliceInc, oldSliceLength, origShape);

        if (padIdx >= 0) {
            int newPadIdx = mapFromOldDimToNewDim.get(padIdx);
            newPadBefore.set(newPadIdx, oldPadBefore.get(padIdx));
            newPadAfter.set(newPadIdx, oldPadAfter.get(padIdx));
        }
        // At the sliced dim, the old increment, offset and length overwrite whatever uniting
        // produced there.
        if (sliceIdx >= 0) {
            int newSliceIdx = mapFromOldDimToNewDim.get(sliceIdx);
            newSliceInc.set(newSliceIdx, oldSliceInc.get(sliceIdx));
            newSliceOffset.set(newSliceIdx, oldSliceOffset.get(sliceIdx));
            newSliceLength.set(newSliceIdx, oldSliceLength.get(sliceIdx));
        }
        // All five lists are replaced together on the copy, so the original node's parameters are
        // left as they were.
        newNode.setParamData("prePadAfter", newPadBefore);
        newNode.setParamData("postPadAfter", newPadAfter);
        newNode.setParamData("sliceInc", newSliceInc);
        newNode.setParamData("sliceOffset", newSliceOffset);
        newNode.setParamData("sliceLength", newSliceLength);
        return newNode;
    }
}
