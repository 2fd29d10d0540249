/*
 * Adapts the shared LUT services for this target: the two LUT builders delegate to different
 * static factories, and the LUT vector count is fixed.
 */
package evsaTec.advisors.caracalTiger;

import evsaTec.advisors.common.ServicesAdvisorInterface;

import converter.stages.boxes.api.DConstInfo;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

import services.lut.nlLut;

public class ServicesAdvisor implements ServicesAdvisorInterface {

  @Override
  public ConstInfo createLut(nlLut lut, int lutByteAddr) throws RuntimeException {
    return Services.createDynamicSizeLut(lut, lutByteAddr);
  }

  @Override
  public DConstInfo createLutNewDesc(nlLut lut,int lutByteAddr) {
    return DConstInfo.createLut(lut,lutByteAddr);
  }

  @Override
  public int getLutNumOfVec() {
    // Constant for this target; it does not depend on any particular LUT.
    return 16;
  }
}
