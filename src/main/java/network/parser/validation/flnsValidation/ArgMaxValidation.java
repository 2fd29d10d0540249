/*
 * Adds ArgMax bit widths on top of the generic checks: the input, found among consts or inputs,
 * must be 8-bit and the output 16-bit.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ArgmaxNames;

import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.validation.FlnValidation;

public class ArgMaxValidation extends FlnValidation {

    public ArgMaxValidation(){
        super();
    }

    @Override
    public void exec(
            FlnInfoLogic flnLogicInfo,
            boolean checkInOutOverlap
    ) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        // checks on nofBits
        network.parser.general.Validation.checkNbits(
                ArgmaxNames.INSTANCE.getInputName(),
                flnLogicInfo.getConstOrInputDesc(ArgmaxNames.INSTANCE.getInputName()),
                List.of(8)
        );
        network.parser.general.Validation.checkNbits(
                ArgmaxNames.INSTANCE.getOutputName(),
                flnLogicInfo.getOutput(ArgmaxNames.INSTANCE.getOutputName()),
                16
        );
    }
}
