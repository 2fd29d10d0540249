/*
 * Reports that box decoding on this target needs a single slice, whatever the vector count.
 */
package evsaTec.advisors.caracalTiger.flns.boxDecode;

import evsaTec.advisors.common.flns.boxDecode.AdvisorInterface;

public class Advisor implements AdvisorInterface {

  @Override
  public int getNumOfSliceForFullProcessUtil(int numOfVectors) {
    return 1;
  }
}
