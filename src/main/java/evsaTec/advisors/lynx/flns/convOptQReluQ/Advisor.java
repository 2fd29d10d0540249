/*
 * Returns the coefficient tensor as given, with no scalar-to-SIMD conversion applied here.
 */
package evsaTec.advisors.lynx.flns.convOptQReluQ;

import evsaTec.advisors.common.flns.convOptQReluQ.AdvisorInterface;

import dsp.common.Etensor;

public class Advisor implements AdvisorInterface {

  @Override
  public Etensor getCoeffEtensorSimd(Etensor etensor) {
    return etensor;
  }

}
