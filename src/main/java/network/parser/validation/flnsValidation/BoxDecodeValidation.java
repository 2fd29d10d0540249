/*
 * Checks a box-decoding block's tensors and its coordinate parameter after the superclass checks.
 * The 8-bit 2D input fixes the row count: the 16-bit signed anchors constant and the 16-bit signed
 * 2D output must both have as many rows in dimension 0 as the input.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.BoxDecodingNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class BoxDecodeValidation extends FlnValidation {

    public static final String anchorsName = "anchors";
    public static final String ifmapName = BoxDecodingNames.INSTANCE.getInputName();
    public static final String ofmapName = BoxDecodingNames.INSTANCE.getOutputName();
    public static final String coordTypeName = "coorOrintName";
	/**
	 * Top of the allowed range for the anchor row count, with 1 at the bottom.
	 */
	public static final int MAX_NOF_BOXES = 261120;

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        // ifmap
        TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
        Validation.checkNofDim(ifmapName, ifmapDesc, 2);
        Validation.checkNbits(ifmapName, ifmapDesc, 8);
        // anchors
        TensorDescFlp anchorsDesc = flnLogicInfo.getConst(anchorsName).getDesc();
        Validation.checkNofDim(anchorsName, anchorsDesc, 2);
        Validation.checkNbits(anchorsName, anchorsDesc, 16);
        Validation.checkIsUnsigned(anchorsName, anchorsDesc, false);
        // Anchor rows must first match input rows. The range check then bounds that same count, so
        // when both checks pass, the input row count is bounded as well.
        Validation.checkParam(anchorsName, (int)anchorsDesc.getShape().get(0), (int)ifmapDesc.getShape().get(0));
        Validation.checkParamInRange(anchorsName, (int)anchorsDesc.getShape().get(0), 1, MAX_NOF_BOXES);
        // ofmap
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
        Validation.checkNofDim(ofmapName, ofmapDesc, 2);
        Validation.checkNbits(ofmapName, ofmapDesc, 16);
        Validation.checkIsUnsigned(ofmapName, ofmapDesc, false);
        Validation.checkParam(ofmapName, (int)ofmapDesc.getShape().get(0), (int)ifmapDesc.getShape().get(0));
        // coordOrint
        Validation.checkParamInRange(coordTypeName, flnLogicInfo.getParam(coordTypeName).getInt(), 0, 1);
    }
}
