/*
 * Builds the per-slice copy of a CopySizeConstriansSb when a tensor is split along one dimension.
 * getShapeBoxAfterSlices clones the node and uses the split dimension to choose what to rewrite:
 * the pad lists, the simd size, or the slice lengths. It then binds the slice's output as the
 * clone's input and recomputes the output shape. Nodes of any other type are returned unchanged.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.fln.slice.SliceFlnSliceBigDimsConverter;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PadFlnBigTensorUtils {

    /**
     * Only the first slice keeps the leading padding and only the last (sliceNum equal to
     * totalNumOfSlices, the highest slice index) keeps the trailing padding. Middle slices get
     * zero lists of the same length, and a single slice keeps both.
     */
    protected static void setParamsWhenSlicePadIdx(SizeConstrainShapeBox origNode, SizeConstrainShapeBox newNode,int sliceNum, int totalNumOfSlices) {
        // Fresh ArrayLists are built, so the new node never shares list objects with the
        // original's parameters.
        List<Integer> padBeforeList = new ArrayList<>(Collections.nCopies(origNode.getParamData("prePadAfter").getIntList().size(), 0));
        List<Integer> padAfterList = new ArrayList<>(Collections.nCopies(origNode.getParamData("postPadAfter").getIntList().size(), 0));
        if (sliceNum == 0) {
            padBeforeList = new ArrayList<>(origNode.getParamData("prePadAfter").getIntList());
        }
        if (sliceNum == totalNumOfSlices) {
            padAfterList = new ArrayList<>(origNode.getParamData("postPadAfter").getIntList());
        }
        newNode.setParamData("prePadAfter", padBeforeList);
        newNode.setParamData("postPadAfter", padAfterList);
    }

    protected static void setParamsWhenSliceSimdIdx(SizeConstrainShapeBox origNode, SizeConstrainShapeBox newNode, int newSliceSize, int idx, int totalNumOfShapeboxs) {
        // For example, with simdSize 8 and a stored size of 20, a non-last slice of 2 vectors gets
        // 16, and a last slice of 3 vectors gets 2 * 8 + 20 % 8 = 20.
        int origOutputSimdSize = origNode.getParamData("simdInPhySize").getInt();
        int  newOutputSimdDimSize,  simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);
        // Only an index equal to or above the total counts as the last slice, so callers pass the
        // highest slice index as the total.
        if (idx < totalNumOfShapeboxs) {
            // Non-last slices hold only full vectors, so the size is newSliceSize * simdSize.
            newOutputSimdDimSize = newSliceSize * simdSize;
        } else {
            int numOfFullVectors = (origOutputSimdSize % simdSize == 0) ? newSliceSize : newSliceSize - 1;
            newOutputSimdDimSize = numOfFullVectors * simdSize + origOutputSimdSize % simdSize;
        }
        newNode.setParamData("simdInPhySize", newOutputSimdDimSize);
    }

    public static SizeConstrainShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList,
                                                               SizeConstrainShapeBox origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {

        if (origNode instanceof CopySizeConstriansSb) {
            CopySizeConstriansSb castedOrigNode = (CopySizeConstriansSb) origNode;
            CopySizeConstriansSb newNode = new CopySizeConstriansSb(castedOrigNode);

            // The pad dimension is checked first, so when it equals the simd dimension the pad
            // lists are the parameters that get rewritten.
            if (dim == PadFlnSliceAndConcatParams.getPadIdx(origNode)) {
                setParamsWhenSlicePadIdx(origNode, newNode, shapeBoxNum, totalNumOfShapboxs);
            } else if (dim == origNode.getParamData("simdInIdx").getInt() + 1) { // +1 due to mant dim
                // The slice length is the size of the split dimension in the slice block's output,
                // counted in vectors.
                int newSliceSize = ((SbData) sliceSbList.get(newNode.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(dim);
                setParamsWhenSliceSimdIdx(origNode, newNode, newSliceSize, shapeBoxNum, totalNumOfShapboxs);
            } else {
                // For any other dimension, the sliceLength list is rescaled from the original
                // input shape to the sliced input shape.
                List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
                SliceFlnSliceBigDimsConverter.updateLengthAfterSlice(newLength, origNode.getInPortData(0).getMant().getDimSizes(),
                        ((SbData) sliceSbList.get(origNode.getInPortName()).getPortData(SliceSb.outPort)).getMant().getDimSizes());
                newNode.setParamData("sliceLength", newLength);
            }
            // The first key of the slice map names the input port, so the map must not be empty.
            String inputPortName = (String) sliceSbList.keySet().toArray()[0];
            newNode.setInPort(inputPortName, (SbData) sliceSbList.get(inputPortName).getPortData(SliceSb.outPort));
            // The input must be bound before these two calls, because the output shape is computed
            // from the new sliced input.
            newNode.fixToPaddedNoSlice();
            newNode.calcOutputShape();
            return newNode;
        }
        return origNode;
    }

}
