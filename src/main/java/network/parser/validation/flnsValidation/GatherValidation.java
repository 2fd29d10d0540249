/*
 * Checks a gather layer's parameters: the input's size along the gather axis must fit a bound that
 * shrinks as input bytes grow, and the indices ML must equal 2^31.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.GatherNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

//* Class: Gather Net
//* This Class Does internal checks for FLN Gather params

public class GatherValidation extends FlnValidation {

    public static final String ifmapName = GatherNames.INSTANCE.getInputName();
    public static final String ofmapName = GatherNames.INSTANCE.getOutputName();
    public static final String indicesName =  "indices";
    public static final String axisName = GatherNames.INSTANCE.getAxisName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo,boolean checkInOutOverlap) {
        super.exec(flnLogicInfo,checkInOutOverlap);

        TensorDescFlp indicesDesc = flnLogicInfo.getConstOrInputDesc(indicesName);
        TensorDescFlp inputDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);

        // The axis parameter indexes the input shape directly, so it must be a valid non-negative
        // axis.
        int gatherAxis = flnLogicInfo.getParam(axisName).getInt();
        int gatherAxisSize = inputDesc.getShape().get(gatherAxis);
        int inputNbits = inputDesc.getNBits();

        // The bound is 262144 elements divided by the bytes per element. Example: 16-bit input
        // allows at most 131072 elements along the axis.
        Validation.exception( gatherAxisSize<= 256*1024 / (inputNbits / 8), "input gather axis size should be smaller than 8192*32/(inputNbits/8)");
        // The check compares only the first ML entry of indices, and both sides are cast to int
        // before comparing.
        Validation.exception(((int) indicesDesc.getMl(0)) ==(int)Math.pow(2, 31) , "ml is not equal to 2^31");

    }

}
