/*
 * Rewrites copy size-constraint slice boxes with oversized dimensions into several smaller copies
 * by overriding the hooks of the inherited slicing stage. getSlicesAndConcatsParams supplies the
 * split plan. getDBoxAfterSlices builds the box for one piece as a copy of the original and
 * recomputes its slice length and, on the operated axis, its padding. The two static helpers do
 * that recomputation and are also called from the total-size converter in this package.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DSliceFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {


    /**
     * Runs the inherited replacement only on nodes of the CopySizeConstrainBox type, writing the
     * graph before and after.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph){

        writeInGraph(inGraph);

        NodeGraph outGraph  = replaceAll(inGraph, CopySizeConstrainBox.class.getSimpleName());

        writeOutGraph(outGraph);

        return outGraph;
    }

    /**
     * The split plan comes from this package's own parameter class, built from the node being
     * split.
     */
    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode){
        return new DSliceFlnSliceAndConcatParams(curNode);
    }

// generic methods

    public static void updateLengthAfterSlice(List<Integer> destLength, List<Integer> orgSbShp, List<Integer> newShp){
        // Overwrites destLength in place, but only on dimensions where the sliced shape differs
        // from the original shape. For example, orig [4,100], new [4,50] and length [4,100] give
        // [4,50]. newShp must be at least as long as orgSbShp.
        for (int i = 0; i < orgSbShp.size(); i++) {
            if (!orgSbShp.get(i).equals(newShp.get(i)) ) {
                destLength.set(i, newShp.get(i));
            }
        }
    }

    /**
     * Every piece gets zero padding of the original list sizes. The exceptions are piece 0, which
     * keeps the original prePadAfter, and the piece whose number equals totalSlices, which keeps
     * postPadAfter. Padding therefore stays only on the outer ends of the split axis. New lists
     * are stored on newNode rather than the original node's lists.
     */
    public static void setNewPadding(SizeConstrainBox origNode, SizeConstrainBox newNode, int sliceNum, int totalSlices){
        List<Integer> startPad = new ArrayList<>(Collections.nCopies(origNode.getParamData("prePadAfter").getIntList().size(), 0));
        List<Integer> endPad = new ArrayList<>(Collections.nCopies(origNode.getParamData("postPadAfter").getIntList().size(), 0));
        if (sliceNum == 0)
            startPad = new ArrayList<>(origNode.getParamData("prePadAfter").getIntList());
        if (sliceNum == totalSlices)
            endPad = new ArrayList<>(origNode.getParamData("postPadAfter").getIntList());
        newNode.setParamData("prePadAfter", startPad);
        newNode.setParamData("postPadAfter", endPad);
    }

    /**
     * boxNum identifies the piece and dim the axis being split; the returned box starts as a copy
     * of the original and only its slice parameters are patched.
     */
    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int boxNum, int totalNumOfBoxes) {
        CopySizeConstrainBox origNode = (CopySizeConstrainBox)sizeConstrainSliceInterface.getDBox();

        CopySizeConstrainBox newNode = new CopySizeConstrainBox(origNode);

        // A one-dimensional input takes the vector-level path, where the piece size is counted in
        // SIMD vectors and must be turned back into an element count. Other inputs take their
        // lengths straight from the sliced shape.
        boolean oneDimSlice = origNode.getInPortData(0).getShape().size() == 1;
        List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
        if (oneDimSlice){

            List<Integer> newInc = new ArrayList<>(origNode.getParamData("sliceInc").getIntList());
            List<Integer> newOffset = new ArrayList<>(origNode.getParamData("sliceOffset").getIntList());

            int simdSize = origNode.getInPort(0).getSimdSize();
            // The piece size is the dim-0 size of the slice box feeding this copy, looked up by
            // the copy's input port name.
            int newLen = sliceSbList.get(newNode.getInPortName()).getOutPort().getShape().get(0);

            int stride = newInc.get(0);
            int offset = newOffset.get(0);

            // For a piece before the last, the length is the number of stride steps that fit in
            // the piece. With simdSize 8, 4 vectors, stride 2 and offset 1 there is no overlap:
            // tempLength is 32-1-1 = 30, giving 30/2+1 = 16. With offset 3 the overlap branch
            // gives (4-1)*8-1 = 23, then 23/2+1 = 12.
            if (boxNum < totalNumOfBoxes) {
                int tempLength;
                boolean overlap = stride <= offset;
                if (overlap){
                    tempLength = (newLen - 1)*simdSize - 1;
                } else {
                    tempLength = newLen * simdSize - offset - 1;
                }

                newLen = tempLength / stride + 1;
            } else {
                // last slice
                int valuesInLastVector = (newLength.get(0) - (simdSize - offset))%simdSize;
                int valuesInFirstVector = simdSize - offset;
                int realValuesInLastVector = (valuesInLastVector + valuesInFirstVector) % simdSize;
                // A remainder of 0 means the last vector is full.
                realValuesInLastVector = realValuesInLastVector==0 ? simdSize : realValuesInLastVector;
                // When the first and last partial vectors together fit in one vector, they share
                // it, so one fewer vector is counted.
                if (valuesInLastVector + valuesInFirstVector <= simdSize && valuesInFirstVector < simdSize)
                    newLen--;
                int maxElemInOutVec = (newLen-1)*simdSize / newInc.get(0);
                int numOfOutVectors = maxElemInOutVec/simdSize;
                int valuesBetween = numOfOutVectors*simdSize;
                newLen = valuesBetween + realValuesInLastVector;
            }

            // Only dimension 0 changes; increment and offset are written back as copies of the
            // original values.
            newLength.set(0, newLen);
            newNode.setParamData("sliceLength", newLength);
            newNode.setParamData("sliceInc", newInc);
            newNode.setParamData("sliceOffset", newOffset);
        } else {
            // The operated axis is the larger of the pad and slice indices. Padding is
            // redistributed only when the split dimension is that axis.
            updateLengthAfterSlice(newLength, origNode.getInPortData(0).getShape(), sliceSbList.get(origNode.getInPortName()).getOutPort().getShape());
            newNode.setParamData("sliceLength", newLength);

            int opIdx = Math.max(DSliceFlnSliceAndConcatParams.getPadIdx(origNode), DSliceFlnSliceAndConcatParams.getSliceIdx(origNode));
            if (dim == opIdx){
                DSliceFlnSliceBigDimsConverter.setNewPadding(origNode, newNode, boxNum, totalNumOfBoxes);
            }
        }

        return newNode;
    }
}
