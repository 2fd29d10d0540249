/*
 * Validates an Exp node: after the base checks, it requires both the input and the output to be
 * 16-bit, and raises an exception otherwise.
 */
package network.parser.validation.flnsValidation;

import const_names.DefaultInOutTensorsNames;

import dsp.logic.FlnInfoLogic;

import network.parser.validation.FlnValidation;

import static network.parser.general.Validation.exception;

public class ExpValidation extends FlnValidation {
    public final static String ifmapName = DefaultInOutTensorsNames.INSTANCE.getInputName();
    public final static String ofmapName = DefaultInOutTensorsNames.INSTANCE.getOutputName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        // If either side is not 16 bits, for example 8, the check fails.
        boolean inOut16Bits = (flnLogicInfo.getInput(ifmapName).getNBits() == 16) && (flnLogicInfo.getOutput(ofmapName).getNBits() == 16);
        exception(inOut16Bits, "Exp supports only 8 or 16 bits input and output");

    }

}
