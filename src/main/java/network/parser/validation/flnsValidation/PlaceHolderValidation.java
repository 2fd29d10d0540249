/*
 * Checks only that a placeholder's output carries no pre-padding; every entry of its prePad must
 * be zero, and no inherited checks are run.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.PlaceHolderNames;

import dsp.common.Calc;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class PlaceHolderValidation extends FlnValidation {

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    Validation.exception(Calc.isAllEqualTo(flnLogicInfo.getOutput(PlaceHolderNames.INSTANCE.getOutputName()).getPrePad(), 0),
        "PlaceHolder fln is not supporting prePad");
  }
}
