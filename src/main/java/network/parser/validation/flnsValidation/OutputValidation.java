/*
 * Accepts every output node as it is: exec is empty and does not call the inherited checks either.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.OutputNames;

import dsp.logic.FlnInfoLogic;

import network.parser.validation.FlnValidation;

public class OutputValidation extends FlnValidation {

  public final static String ifmapName = OutputNames.INSTANCE.getInputName();

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {

  }
}
