package network.parser.validation.flnsValidation;

import const_names.flns.LayerNormNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

//* Class: LayerNorm
//* This Class does internal checks for FLN LayerNorm params

public class LayerNormalizationValidation extends FlnValidation {

    public static final String ifmapName = LayerNormNames.INSTANCE.getInputName();
    public static final String gammaName = "gamma";
    public static final String betaName = "beta";
    public static final String ofmapName = LayerNormNames.INSTANCE.getOutputName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        // Gamma and beta may be const or input; every tensor here must be 2-D and 8-bit.
        super.exec(flnLogicInfo, checkInOutOverlap);

        // Check if group-normalization is on
        boolean isGroupNormMode = flnLogicInfo.getParam("isGroupNorm").getBoolean();

        // Check number of bits of ifmap, ofmap, gamma and beta
        TensorDescFlp inDesc = flnLogicInfo.getInput(ifmapName);
        TensorDescFlp outDesc = flnLogicInfo.getOutput(ofmapName);
        TensorDescFlp gammaDesc = flnLogicInfo.getConstOrInputDesc(gammaName);
        TensorDescFlp betaDesc = flnLogicInfo.getConstOrInputDesc(betaName);

        Validation.checkNbits(ifmapName, inDesc, 8);
        Validation.checkNbits(ofmapName, outDesc, 8);
        Validation.checkNbits(gammaName, gammaDesc, 8);
        Validation.checkNbits(betaName, betaDesc, 8);

        // Check number of dimensions
        Validation.checkNofDim(ifmapName, inDesc, 2);
        Validation.checkNofDim(ofmapName, outDesc, 2);
        Validation.checkNofDim(gammaName, gammaDesc, 2);
        Validation.checkNofDim(betaName, betaDesc, 2);

        // Select the H*W and C axes according to the mode
        int hwAxis = isGroupNormMode ? 1 : 0;
        // Group norm swaps the layout: C on axis 0 and H*W on axis 1. Layer norm uses H*W on axis
        // 0 and C on axis 1.
        int cAxis = isGroupNormMode ? 0 : 1;

        // gamma/beta must be of size 1 on the H*W axis and 1..16383 on the C axis
        Validation.checkDimInRange(gammaName, gammaDesc, hwAxis, 1, 1);
        Validation.checkDimInRange(betaName, betaDesc, hwAxis, 1, 1);
        Validation.checkDimInRange(gammaName, gammaDesc, cAxis, 1, 16383);
        Validation.checkDimInRange(betaName, betaDesc, cAxis, 1, 16383);

        // Check that input/output size on C dimension is within 1..16383
        Validation.checkDimInRange(ifmapName, inDesc, cAxis, 1, 16383);
        Validation.checkDimInRange(ofmapName, outDesc, cAxis, 1, 16383);

        // Check that gamma/beta size on C dimension  == ifmap size on C dimension
        Validation.checkDimInRange(gammaName, gammaDesc, cAxis, inDesc.getShape().get(cAxis), inDesc.getShape().get(cAxis));
        Validation.checkDimInRange(betaName, betaDesc, cAxis, inDesc.getShape().get(cAxis), inDesc.getShape().get(cAxis));

        // Check that ifmap/ofmap size is the same on C and H*W dimensions
        Validation.checkDimInRange(ofmapName, outDesc, cAxis, inDesc.getShape().get(cAxis), inDesc.getShape().get(cAxis));
        // The output's H*W size must equal the input's exactly, using the same equal-bounds form.
        Validation.checkDimInRange(ofmapName, outDesc, hwAxis, inDesc.getShape().get(hwAxis), inDesc.getShape().get(hwAxis));

        Validation.checkMlSize(ifmapName, inDesc, 1);
        Validation.checkMlSize(ofmapName, outDesc, 1);

        // The serialization order follows the same swap. The input is checked with the H*W axis,
        // while output, gamma and beta use the C axis.
        List<Integer> axisList = isGroupNormMode ? List.of(1, 0) : List.of(0, 1);
        Validation.checkSerialization(ifmapName, inDesc, axisList, hwAxis);
        Validation.checkSerialization(ofmapName, outDesc, axisList, cAxis);
        Validation.checkSerialization(gammaName, gammaDesc, axisList, cAxis);
        Validation.checkSerialization(betaName, betaDesc, axisList, cAxis);

        // For Group Normalization, #channels should be divisible by numOfGroups;
        // otherwise numOfGroups must be 1

        int numOfGroups = flnLogicInfo.getParam("numOfGroups").getInt();
        if (!isGroupNormMode) {
            Validation.checkParam("Number of groups in LayerNormalization", numOfGroups, 1);
        } else {
            // E.g. 64 channels with 4 groups pass, while 64 channels with 5 groups throw.
            Validation.exception(inDesc.getShape().get(cAxis) % numOfGroups == 0, "For Group Normalization, number of channels should be divided by number of groups, got " + inDesc.getShape().get(cAxis)+" channels and " + numOfGroups + " groups.");
        }
    }


}
