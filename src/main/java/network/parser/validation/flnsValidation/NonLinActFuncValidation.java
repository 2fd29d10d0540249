/*
 * Limits non-linear activation nodes to matching bit widths at both ends: input and output must
 * both be 8-bit or both be 16-bit. Mixed pairs such as 8-bit in and 16-bit out are rejected after
 * the inherited checks.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.NonLinNames;

import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class NonLinActFuncValidation extends FlnValidation {

  public final static String ifmapName = NonLinNames.INSTANCE.getInputName();
  public final static String ofmapName = NonLinNames.INSTANCE.getOutputName();


  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);

    // The width checks look up the tensors by name again through NonLinNames, the same keys as
    // ifmapName and ofmapName.
    boolean inOut8Bits = flnLogicInfo.getInput(NonLinNames.INSTANCE.getInputName()).getNBits() == 8 &&
        flnLogicInfo.getOutput(NonLinNames.INSTANCE.getOutputName()).getNBits() == 8;

    boolean inOut16Bits = flnLogicInfo.getInput(NonLinNames.INSTANCE.getInputName()).getNBits() == 16 &&
        flnLogicInfo.getOutput(NonLinNames.INSTANCE.getOutputName()).getNBits() == 16;

    // Any other width, or an unequal pair, fails here.
    Validation.exception(inOut8Bits || inOut16Bits, "nonLinear Activation Functions support only 8 or 16 bits input and output");

  }
}
