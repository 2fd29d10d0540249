/*
 * Restricts ReLU nodes, after the inherited checks, to an 8- or 16-bit input; the output width is
 * not checked here.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ReluNames;

import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class ReluValidation extends FlnValidation {

  public final static String ifmapName = ReluNames.INSTANCE.getInputName();
  public final static String ofmapName = ReluNames.INSTANCE.getOutputName();

 
  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);
    
    // List.of gives the two accepted widths; any other input width fails.
    Validation.checkNbits(ifmapName,flnLogicInfo.getInput(ifmapName), List.of(8,16));
  }

}
