/*
 * Checks that a Non-Maximum Suppression node is configured within the limits the target accepts.
 * After the inherited checks run, exec reads the boxes and scores inputs, three outputs and the
 * maxTotalBoxes, scoreThd and iouThd parameters from the node description. It then checks them
 * against fixed ranges, bit widths, signedness and a combined memory budget. Each check goes
 * through the shared Validation helpers, so the first condition that fails ends validation with
 * its message.
 */
package network.parser.validation.flnsValidation;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

/**
 * Validation of the Non-Maximum Suppression (NMS) FLN.
 * Inputs: 'boxes' and 'scores'.
 * Parameters: maxTotalBoxes, iouThd, scoreThd.
 */

public class NMSValidation extends FlnValidation {
    /**
     * Keys used to look up the node's tensors and parameters in the FlnInfoLogic maps.
     */
    public final static String boxesName = "boxes";
    public final static String scoresName = "scores";
    public final static String ofmapBoxName = "ofmapBoxes";
    public final static String ofmapScoreName = "ofmapScore";
    public final static String ofmapClassesName = "ofmapClasses";
    public final static String ofmapNofScoresAboveThrName = "ofmapNofScoresAboveThr";
    public final static String const0Name = "const0";
    public final static String maxTotalBoxesName = "maxTotalBoxes";
    public final static String iouThdName = "iouThd";
    public final static String scoreThdName = "scoreThd";

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        // Runs the checks common to every node before the NMS-specific ones.
        super.exec(flnLogicInfo, checkInOutOverlap);

        final int MIN_IOU_THR = 0;
        final int MAX_IOU_THR = 1;
        final int MIN_SCORE_THR = 0;
        final int MAX_SCORE_THR = 1;

        TensorDescFlp boxes = flnLogicInfo.getInput(boxesName);
        TensorDescFlp scores = flnLogicInfo.getInput(scoresName);
        TensorDescFlp outBoxes = flnLogicInfo.getOutput(ofmapBoxName);
        TensorDescFlp outClasses = flnLogicInfo.getOutput(ofmapClassesName);
        TensorDescFlp outNofScoresAboveThr = flnLogicInfo.getOutput(ofmapNofScoresAboveThrName);

        // Only ofmapScore among the declared outputs is never fetched, so it gets no width or ML
        // check here.
        int maxTotalBoxes = flnLogicInfo.getParam(maxTotalBoxesName).getInt();
        double scoreThd = flnLogicInfo.getParam(scoreThdName).getDouble();
        double IouThd = flnLogicInfo.getParam(iouThdName).getDouble();

        // The box count is bounded to 1..500 before it is used in the memory budget below.
        Validation.checkParamInRange(maxTotalBoxesName, maxTotalBoxes, 1, 500);

        // Axis 1 of the scores tensor is taken as the number of classes.
        int totalClasses = (int) scores.getShape().get(1);
        // The budget grows by 5 per class and 7 per kept box; for example 80 classes and 100 boxes
        // give 400 + 700 = 1100, and 500 boxes alone already use 3500 of the 8000 limit.
        int limitMemory = totalClasses * 5 + maxTotalBoxes * 7;
        Validation.checkParamSmaller("Memory limitation 5*InClasses+7*maxTotalBoxes", limitMemory, 8000.0);

        int numofDimsBoxes = boxes.getShape().size();
        int numofDimsScores = scores.getShape().size();
        int boxesDimSize = 1;
        for (int i = 0; i < numofDimsBoxes; i++) {
            boxesDimSize *= (int) boxes.getShape().get(i);
        }
        int scoresDimSize = 1;
        for (int i = 0; i < numofDimsScores; i++) {
            scoresDimSize *= (int) scores.getShape().get(i);
        }

        // Boxes and all three fetched outputs must be 16-bit while scores are 8-bit.
        Validation.checkNbits("boxes", boxes, 16);
        Validation.checkNbits("scores", scores, 8);
        Validation.checkNbits("outBoxes", outBoxes, 16);
        Validation.checkNbits("outClasses", outClasses, 16);
        Validation.checkNbits("nofScoresAboveThr", outNofScoresAboveThr, 16);

        // Boxes are signed and scores unsigned.
        Validation.checkIsUnsigned("boxes", boxes, false);
        Validation.checkIsUnsigned("scores", scores, true);

        Validation.checkMlSize("boxes", boxes, 1);

        // Compares the first ML entry of the count output with 2^15, which is 32768.
        Validation.exception(outNofScoresAboveThr.getMl().get(0) == Math.pow(2, 15), "ML of NumberOfScoresAboveThr must be 2^15");

        // Both thresholds are fractions limited to 0.0..1.0.
        Validation.checkParamInRange("scoreThd", scoreThd, 0.0, 1.0);
        Validation.checkParamInRange("IouThd", IouThd, 0.0, 1.0);

    }

}
