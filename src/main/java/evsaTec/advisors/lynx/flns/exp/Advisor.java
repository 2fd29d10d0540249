/*
 * Caps exp at three dimensions whether or not padding is requested.
 */
package evsaTec.advisors.lynx.flns.exp;

import evsaTec.advisors.common.flns.exp.AdvisorInterface;

public class Advisor implements AdvisorInterface {

  @Override
  public int maxNofDims(boolean paddingFlag) {
    return 3;
  }

}
