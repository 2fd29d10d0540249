package network.parser.validation.flnsValidation;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

/**
 * Validates the NMSOBB layer: boxes, scores and angles inputs, the selected-box outputs, and the
 * maxTotalBoxes, iouThd and scoreThd params.
 */
public class NMSOBBValidation extends FlnValidation {

    public static final String boxesName = "boxes"; //input
    public static final String scoresName = "scores"; //input
    public static final String anglesName = "angles"; //input
    public static final String ofmapBoxName = "ofmapBoxes"; //output of selected boxes
    public static final String ofmapScoreName = "ofmapScore"; // output of the scores of the selected boxes
    public static final String ofmapClassesName = "ofmapClasses"; // output of the classes of the selected boxes
    public static final String ofmapAnglesName = "ofmapAngles"; // output of the angles of the selected boxes
    public static final String ofmapNofScoresAboveThrName = "ofmapNofScoresAboveThr"; // output of the valid number scores of selected boxes
    public static final String const0Name       = "const0";
    public static final String maxTotalBoxesName = "maxTotalBoxes"; //param
    public static final String iouThdName = "iouThd"; //param
    public static final String scoreThdName = "scoreThd"; //param

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        // These int bounds are widened to double when checked against the threshold params.
        final int MIN_IOU_THR = 0;      //Minimum Iou threshold for the filtering of boxes
        final int MAX_IOU_THR = 1;      //Maximum Iou threshold for the filtering of boxes
        final int MIN_SCORE_THR = 0;    //Minimum Score threshold for the filtering of boxes
        final int MAX_SCORE_THR = 1;    //Maximum Score threshold for the filtering of boxes

        //Get Data
        TensorDescFlp boxes  = flnLogicInfo.getInput(boxesName);
        TensorDescFlp scores = flnLogicInfo.getInput(scoresName);
        TensorDescFlp angles = flnLogicInfo.getInput(anglesName);
        TensorDescFlp outBoxes = flnLogicInfo.getOutput(ofmapBoxName);
        TensorDescFlp outClasses = flnLogicInfo.getOutput(ofmapClassesName);
        TensorDescFlp outNofScoresAboveThr = flnLogicInfo.getOutput(ofmapNofScoresAboveThrName);
        TensorDescFlp outAngles = flnLogicInfo.getOutput(ofmapAnglesName);

        int maxTotalBoxes = flnLogicInfo.getParam(maxTotalBoxesName).getInt();
        double scoreThd = flnLogicInfo.getParam(scoreThdName).getDouble();
        double IouThd = flnLogicInfo.getParam(iouThdName).getDouble();

        //Check the memory that NMSOBB core needs //5*(total classes) + (maxTotalBoxes)*7 < 8000
        Validation.checkParamInRange("maxTotalBoxes", maxTotalBoxes, 1, 500);
        // Scores need at least two dimensions; axis 1 is taken as the class count.
        final int totalClasses = scores.getShape().get(1);

        // E.g. 500 boxes use 3500 of the 8000 budget, leaving room for about 900 classes. 100
        // boxes leave room for about 1460.
        final int limitMemory = 5 * totalClasses + 7* (int) maxTotalBoxes;
        Validation.checkParamSmaller("Memory limitation 5*InClasses+7*maxTotalBoxes",limitMemory,8000 );

        //Number of dimensions of boxes and scores
        final int numofDimsBoxes = boxes.getShape().size();

        final int numofDimsScores = scores.getShape().size();

        //multiplication of boxes' dimensions
        int boxesDimSize = 1;
        for (int i = 0; i < numofDimsBoxes; i++) {
            boxesDimSize = boxesDimSize * boxes.getShape().get(i);
        }

        //multiplication of scores' dimensions
        int scoresDimSize = 1;
        for (int i = 0; i < numofDimsScores; i++) {
            scoresDimSize = scoresDimSize * scores.getShape().get(i);
        }

        //Number of bits checks
        Validation.checkNbits("boxes", boxes, 16);
        Validation.checkNbits("scores", scores, 8);
        Validation.checkNbits("angles", angles, 16);
        Validation.checkNbits("outBoxes", outBoxes, 16);
        Validation.checkNbits("outClasses", outClasses, 16);
        Validation.checkNbits("nofScoresAboveThr", outNofScoresAboveThr, 16);
        Validation.checkNbits("outAngles", outAngles, 16);

        //IsUnsigned
        Validation.checkIsUnsigned("boxes", boxes, false);
        Validation.checkIsUnsigned("scores", scores, true);
        Validation.checkIsUnsigned("angles", angles, false);

        //ML checks
        Validation.checkMlSize("boxes", boxes, 1);
        // The count output must carry an ML of exactly 2^15 = 32768.
        Validation.exception(outNofScoresAboveThr.getMl().get(0) == Math.pow(2,15), "ML of NumberOfScoresAboveThr must be 2^15");
        Validation.checkMlSize("angles", angles, 1);

        // Both thresholds must lie within 0..1.
        Validation.checkParamInRange("scoreThd", scoreThd, MIN_SCORE_THR, MAX_SCORE_THR);
        Validation.checkParamInRange("IouThd", IouThd, MIN_IOU_THR, MAX_IOU_THR);

    }
}
