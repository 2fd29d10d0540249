/*
 * Validates bilinear resize nodes after the inherited checks. For 4-D inputs, axis 0 of the input
 * and of the output is range-checked with bounds 1 and 1. Input and output must share a bit width,
 * and the input must be 8-bit, so both end up 8-bit.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ResizeNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class ResizeBilinearValidation extends FlnValidation {

 
  
  public static final String inputName = ResizeNames.INSTANCE.getInputName();
  public static final String outputName = ResizeNames.INSTANCE.getOutputName();
  public static String modeNearest = "modeNearest";
  public static final int H_W_MAX_SIZE = 2048;
  
  
  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);

    
    TensorDescFlp ifmapDesc = flnLogicInfo.getInput(inputName);
    TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(outputName);
    
    // The axis-0 check applies only to 4-D inputs; other ranks skip it.
    if (ifmapDesc.getShape().size() == 4) {
      Validation.checkDimInRange(inputName, ifmapDesc, 0, 1, 1);
      Validation.checkDimInRange(outputName, ofmapDesc, 0, 1, 1);
    }
    // The width comparison runs before the fixed 8-bit check, so a mismatch is reported first.
    Validation.checkParam("number of bits input is not equals number of bits output", flnLogicInfo.getInput(inputName).getNBits(), flnLogicInfo.getOutput(outputName).getNBits());


    Validation.checkNbits(inputName,ifmapDesc,8);

  }
}
