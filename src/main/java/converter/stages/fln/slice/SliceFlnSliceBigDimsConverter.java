/*
 * Graph stage that rewrites every CopySizeConstriansSb node with oversized dims into sliced
 * pieces. It supplies SliceFlnSliceAndConcatParams to choose the cuts and getShapeBoxAfterSlices
 * to build a copy of the node for each piece. exec writes the input graph, replaces every node of
 * that class name and writes the result. The two static helpers are also called by
 * SliceFlnSlicesForTensorMaxTotalSizeConvertion.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class SliceFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        this.writeInGraph(inGraph);

        // Nodes are matched by the simple class name string.
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());

        this.writeOutGraph(outGraph);
        return outGraph;
    }

    public SliceFlnSliceBigDimsConverter() {
        super("sliceBigDimConv");
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        return new SliceFlnSliceAndConcatParams(curNode);
    }

    //sets the length of every dim whose input size changed by the slice to the new input size
    public static void updateLengthAfterSlice(List<Integer> newLength, List<Integer> oldInputShape, List<Integer> newInputShape) {
        // Only dims whose size differs are changed, and the others keep their original length.
        // Example: old [4,100], new [4,30] and length [4,80] become [4,30]. newLength and the new
        // shape must be at least as long as the old shape.
        for (int i = 0; i < oldInputShape.size(); i++) {
            if (!oldInputShape.get(i).equals(newInputShape.get(i))) {
                newLength.set(i, newInputShape.get(i));
            }
        }
    }


    public static void setNewPadding(SizeConstrainShapeBox origNode, SizeConstrainShapeBox newNode, int sliceNum, int totalNumOfSlices ) {
        // Both lists start as zeros of the original lengths, so pieces in the middle get no
        // padding and the padding is not repeated between pieces.
        List padBeforeList  = new ArrayList<>(Collections.nCopies(origNode.getParamData("prePadAfter").getIntList().size(), 0));
        List padAfterList  = new ArrayList<>(Collections.nCopies(origNode.getParamData("postPadAfter").getIntList().size(), 0));

        //add padding just to the first sliceOp
        if (sliceNum == 0) {
            padBeforeList = new ArrayList<>(origNode.getParamData("prePadAfter").getIntList());
        }

        //add padding just to the last sliceOp
        if (sliceNum == totalNumOfSlices) {
            padAfterList = new ArrayList<>(origNode.getParamData("postPadAfter").getIntList());
        }

        newNode.setParamData("prePadAfter", padBeforeList);
        newNode.setParamData("postPadAfter", padAfterList);
    }


    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface,
                                              int dim, int shapeBoxNum, int totalNumOfShapboxs) {

        CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();

        CopySizeConstriansSb newNode = new CopySizeConstriansSb(origNode);

        // Two input dims mean the layout is vector width by vector count. There the length is
        // recomputed from the piece's vector count instead of copied from the shape.
        boolean oneDimSlice = origNode.getInPortData(0).getMant().getNumOfDim() == 2;
        List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());

        if (oneDimSlice) {

            List<Integer> newInc = new ArrayList<>(origNode.getParamData("sliceInc").getIntList());
            List<Integer> newOffset = new ArrayList<>(origNode.getParamData("sliceOffset").getIntList());

            int simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);
            // newLen starts as the number of input vectors in this piece, read from the slice
            // output's dim 1.
            int newLen = ((SbData) sliceSbList.get(newNode.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(1);

            int stride = newInc.get(1);
            int offset = newOffset.get(1);

            boolean overlap = stride <= offset;
            //check if the shapeBox is the last slice shapeBox or not to know if we should add the extra simd value for it to have overlap
            if (shapeBoxNum < totalNumOfShapboxs) {
                if (overlap) {
                    // Example with overlap: 9 vectors of 8 and stride 2 give (63-1)/2+1=32
                    // elements. Without overlap, 10 vectors, offset 1 and stride 2 give
                    // (80-2)/2+1=40.
                    int tempLength = ((newLen - 1) * simdSize) - 1;
                    newLen = tempLength / stride + 1;
                } else {
                    int tempLength = newLen * simdSize - offset - 1;
                    newLen = tempLength / stride + 1;
                }
            } else {
                //the last slice keeps only the real values of the last vector
                int realValuesInLastVector = newLength.get(1) % simdSize;
                if (realValuesInLastVector == 0) {
                    realValuesInLastVector = simdSize;
                }
                int maxElemInOutVec = ((newLen - 1) * simdSize / (newInc.get(1)));
                int numOfOutVectors = maxElemInOutVec / simdSize;
                int valuesBetween = numOfOutVectors * simdSize;

                newLen = valuesBetween + realValuesInLastVector;

            }
            newLength.set(1, newLen);

            //update the new node
            newNode.setParamData("sliceLength", newLength);
            newNode.setParamData("sliceInc", newInc);
            newNode.setParamData("sliceOffset", newOffset);

        } else {

            updateLengthAfterSlice(newLength, origNode.getInPortData(0).getMant().getDimSizes(),
                    ((SbData) sliceSbList.get(origNode.getInPortName()).getPortData(SliceSb.outPort)).getMant().getDimSizes());
            //setting the signal to be after the slice
            newNode.setParamData("sliceLength", newLength);

            //adding padding only to the op idx of the original sliceSb
            int opIdx = Math.max(SliceFlnSliceAndConcatParams.getPadIdx(origNode), SliceFlnSliceAndConcatParams.getSliceIdx(origNode));
            if (dim == opIdx) {
                setNewPadding(origNode, newNode, shapeBoxNum, totalNumOfShapboxs);
            }
        }
        return newNode;
    }

}
