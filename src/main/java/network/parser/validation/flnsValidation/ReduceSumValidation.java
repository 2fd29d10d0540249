/*
 * Validates reduce-sum nodes by comparing the output shape with the one the reduction implies.
 * Input and output must be 8- or 16-bit with one ML entry each. calcOfmapShape derives the
 * expected output shape from the input shape, the reduced axes and keepDims, and the actual output
 * must match it exactly. A final loop rejects reduced axes whose memory increment exceeds
 * MAX_MEM_INC when they span more than one SIMD vector.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ReduceSumNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class ReduceSumValidation extends FlnValidation {
    /**
     * Largest memory increment along a reduced axis that is still accepted when that axis spans
     * several vectors.
     */
    public static final int MAX_MEM_INC = 32767;

    public final static String ifmapName = ReduceSumNames.INSTANCE.getInputName();
    public final static String ofmapName = ReduceSumNames.INSTANCE.getOutputName();
    public final static String keepDimsName = "keepDims";
    public final static String dimsListName = "DimsListName";

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        List<Integer> dimsList = flnLogicInfo.getParam(dimsListName).getIntList();
        boolean keepDims = flnLogicInfo.getParam(keepDimsName).getBoolean();

        TensorDescFlp ifmap = flnLogicInfo.getInput(ifmapName);
        Validation.checkNbits(ifmapName, ifmap, Arrays.asList(8, 16));
        Validation.checkMlSize(ifmapName, ifmap, 1);

        TensorDescFlp ofmap = flnLogicInfo.getOutput(ofmapName);
        Validation.checkNbits(ofmapName, ofmap, Arrays.asList(8, 16));
        Validation.checkMlSize(ofmapName, ofmap, 1);

        // For input [2,3,4] reducing axis 1, the output must be [2,1,4] with keepDims or [2,4]
        // without.
        List<Integer> expectedOutShape = calcOfmapShape(ifmap.getShape(), dimsList, keepDims);
        Validation.exception(ofmap.getShape().equals(expectedOutShape), "ofmap shape is " + ofmap.getShape() + ". expected ofmap shape is " + expectedOutShape);


        String bigTensorIssueStr = "not supported Big Tensor,inShape= " + ifmap.getShape();
        int prodOfReduceIndices = 1;
        int maxOfReduceIndices = 1;
        // Only axes listed in dimsList are examined; kept axes never trigger the big-tensor error.
        for (int idx = 0; idx < ifmap.getShape().size(); idx++) {
            if (dimsList.contains(idx)) {
                int dimVectorSize = ifmap.getShape().get(idx);
                if (idx == ifmap.getSimdAxis()) {
                    // On the SIMD axis the size is counted in 256-bit vectors; 8-bit data packs 32
                    // lanes, so 100 elements become ceil(100/32) = 4 vectors.
                    dimVectorSize = (int) Math.ceil(dimVectorSize / (256.0 / ifmap.getNBits()));
                }
                int memInc = ifmap.getMemInc(idx);
                // A large stride is accepted only when the axis fits in a single vector, because
                // then no step along it is taken.
                if (memInc > MAX_MEM_INC) {
                    if (dimVectorSize > 1) {
                        Validation.exception(false, bigTensorIssueStr);
                    }
                }
                int simdFactor = idx == ifmap.getSimdAxis() ? 256 / ifmap.getNBits() : 1;
                int dimVecSize = (int) Math.ceil(ifmap.getShape().get(idx) / (double) simdFactor);
                prodOfReduceIndices *= ifmap.getShape().get(idx);
                maxOfReduceIndices = Math.max(maxOfReduceIndices, ifmap.getShape().get(idx));

            }
        }
    }

    /**
     * Builds the expected output shape without changing the caller's list; the input shape is
     * copied first and each reduced axis is then set to 1 or marked for removal.
     */
    public static List<Integer> calcOfmapShape(List<Integer> ifmapShape, List<Integer> dimsList, boolean keepDims) {
        List<Integer> expectedOutShape = new ArrayList<>(ifmapShape);
        for (Integer integer : dimsList) {
            int dim = integer;
            if (keepDims) {
                expectedOutShape.set(dim, 1);
            } else {
                // -1 marks axes to drop; removing them only after the loop keeps the later indices
                // in dimsList pointing at the right axes.
                expectedOutShape.set(dim, -1);
            }
        }
        // remove(Integer) deletes by value, not by index, so each pass drops one marker.
        while (expectedOutShape.contains(-1)) {
            expectedOutShape.remove(Integer.valueOf(-1));
        }
        // Reducing every axis without keepDims would leave an empty shape, so [1] is returned
        // instead; for example [5] reduced on axis 0 gives [1].
        if (expectedOutShape.size() == 0) {
            expectedOutShape.add(0, 1);
        }
        return expectedOutShape;
    }
}
