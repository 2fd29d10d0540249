/*
 * Checks that a reshape node only reinterprets the layout of its data without changing it. Input
 * rank is limited to 1..5 and both tensors need the default descending axis order. Each tensor's
 * SIMD axis must be its last axis whose size is greater than one. Both tensors must have one equal
 * ML entry and the same total element count.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ReshapeNames;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class ReshapeValidation extends FlnValidation {

    public final static String ifmapName = ReshapeNames.INSTANCE.getInputName();
    public final static String ofmapName = ReshapeNames.INSTANCE.getOutputName();


    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        TensorDescFlp inDesc = flnLogicInfo.getInput(ifmapName);
        TensorDescFlp outDesc = flnLogicInfo.getOutput(ofmapName);

        int nofDimIn = inDesc.getShape().size();
        Validation.checkParamInRange(ifmapName + " NofDim", nofDimIn, 1, 5);

        // The expected order counts down from the last axis index, so a 3-axis tensor must list
        // its axes as [2,1,0].
        ArrayList<Integer> expectedAxisOrderIn = Calc.getSeries(inDesc.getAxisList().size() - 1, -1, inDesc.getAxisList().size());
        ArrayList<Integer> expectedAxisOrderOut = Calc.getSeries(outDesc.getAxisList().size() - 1, -1, outDesc.getAxisList().size());
        // Computed from each tensor's own shape, so input and output may have their SIMD axis at
        // different positions.
        Integer expectedSimdIn = Calc.getLastLogicDimIdxBiggerThanOne(inDesc.getShape());
        Integer expectedSimdOut = Calc.getLastLogicDimIdxBiggerThanOne(outDesc.getShape());

        Validation.checkParam(ifmapName + " Axis Order", inDesc.getAxisList(), expectedAxisOrderIn);
        Validation.checkParam(ifmapName + " Simd Axis", inDesc.getSimdAxis(), (int) expectedSimdIn);
        Validation.checkParam(ofmapName + " Simd Axis", outDesc.getSimdAxis(), (int) expectedSimdOut);
        Validation.checkParam(ofmapName + " Axis Order", outDesc.getAxisList(), expectedAxisOrderOut);
        Validation.checkMlSize(ifmapName, inDesc, 1);
        Validation.checkMlSize(ofmapName, outDesc, 1);

        // The message includes the node id so a failure can be traced to a specific node.
        Validation.checkSameValues("FLN ID " + flnLogicInfo.getFlnId() + " MLout = MLin", outDesc.getMl().get(0), inDesc.getMl().get(0));

        // Checks that reshape does not change total size
        Shape inShape = new Shape(inDesc.getShape());
        Shape outShape = new Shape(outDesc.getShape());
        // For example [2,3,4] may become [6,4], since both hold 24 elements, but not [5,5].
        Validation.checkSameValues("FLN ID " + flnLogicInfo.getFlnId() + " ShapeIn.TotalSize = ShapeOut.TotalSize", inShape.getTotalSize(), outShape.getTotalSize());

    }

}
