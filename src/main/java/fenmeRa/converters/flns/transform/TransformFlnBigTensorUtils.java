/*
 * Rebuilds a CpPermutIntSb for one slice piece, fixing its logical simd-in size and recomputing
 * its unitable dims from that piece's slice output; other node types pass through unchanged. The
 * totalSlicedSize field carries state across calls, so the pieces of one node must be passed in
 * order, starting at shapeBoxNum 0.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.Map;

public class TransformFlnBigTensorUtils {

    /**
     * Sum of the simd-in logical sizes given to earlier pieces of the current node; reset when
     * piece 0 arrives.
     */
    private int totalSlicedSize=0;

    public SizeConstrainShapeBox updateShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainShapeBox origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        if(origNode instanceof CpPermutIntSb castedOrigNode) {
        CpPermutIntSb cpPermutIntSb = new CpPermutIntSb(castedOrigNode);
        int simdInIdx = cpPermutIntSb.getInSimdIdx();
        int simdOutIdx = cpPermutIntSb.getOutSimdIdx();
        boolean simdIdxSliced = simdInIdx + 1 == dim;
        if(shapeBoxNum==0){
            totalSlicedSize=0;
        }
        // Applies only when the sliced dim is the simd-in dim and differs from simd-out. Each
        // piece gets its slice length times the dim 0 size, and the piece whose shapeBoxNum equals
        // totalNumOfShapboxs gets the remainder. E.g. logic size 1000, dim 0 size 16 and two
        // earlier pieces of length 20 give 320 each, so the last piece gets 360.
        if (simdInIdx != simdOutIdx && simdIdxSliced) {
            int simdSize=origNode.getInPortData(0).getMant().getDimSizes(0);
            int newsimdInDimOrigSize;
            if (shapeBoxNum != totalNumOfShapboxs) {
                newsimdInDimOrigSize = ((SbData) sliceSbList.get(cpPermutIntSb.getInPortName()).getPortData(SliceSb.outPort)).getMant().getDimSizes(dim)*simdSize;
                totalSlicedSize+=newsimdInDimOrigSize;
            } else {
                newsimdInDimOrigSize = cpPermutIntSb.getParamData("simdInLogicSize").getInt() - totalSlicedSize;
            }
            cpPermutIntSb.setParamData("simdInLogicSize", newsimdInDimOrigSize);
        }
        cpPermutIntSb.setListOfUnitableDims(TransformTools.getListOfUnitableDims(((SbData) sliceSbList.get(cpPermutIntSb.getInPortName()).getPortData(SliceSb.outPort)).getMant(),
                cpPermutIntSb.getPermuteIndexs(), simdInIdx, simdOutIdx));
        return cpPermutIntSb;
    }
        return origNode;
    }

}
