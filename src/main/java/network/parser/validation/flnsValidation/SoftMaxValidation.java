/*
 * Limits softmax nodes, after the inherited checks, to 8-bit input and output, an input of 1..10
 * axes and one ML entry on each tensor.
 */
package network.parser.validation.flnsValidation;

import const_names.DefaultInOutTensorsNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class SoftMaxValidation extends FlnValidation {

 
  /**
   * Uses the default tensor names rather than softmax-specific ones.
   */
  public final static String ifmapName = DefaultInOutTensorsNames.INSTANCE.getInputName();
  public final static String ofmapName = DefaultInOutTensorsNames.INSTANCE.getOutputName();
  
  
  
  
  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);
    
    
    TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
    TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
    Validation.checkNbits(ifmapName,ifmapDesc,8);
    Validation.checkNbits(ofmapName,ofmapDesc,8);
    Validation.checkNofDimsInRange(ifmapName, ifmapDesc,1,10);
    Validation.checkMlSize(ifmapName,ifmapDesc,1);
    Validation.checkMlSize(ofmapName,ofmapDesc,1);
  }

}
