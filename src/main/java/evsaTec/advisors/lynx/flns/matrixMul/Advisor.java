/*
 * Answers the matrix-multiply flow with fixed values. It reports no constant generator, no
 * unsigned-bias compensation and no unsigned convolution for any signedness. It reports the ReLU
 * LUT in use and passes the input-channel group count through unchanged.
 */
package evsaTec.advisors.lynx.flns.matrixMul;

import evsaTec.advisors.common.flns.matrixMul.AdvisorInterface;

public class Advisor implements AdvisorInterface {

  @Override
  public boolean constGeneratorInUse(boolean unsignedInput) {
    return false;
  }

  @Override
  public int getInChGrpForAlloc(boolean ifmapUnsigned, int inChGrpNum) {
    return inChGrpNum;
  }

  @Override
  public boolean reluLutInUse() {
    return true;
  }

  @Override
  public boolean addUnsignedIfmapBiasCompensation(boolean ifmapUnsigned, boolean coeffUnsigned) {
    return false;
  }

  @Override
  public boolean isUnsignedConv(boolean ifmapUnsigned, boolean coeffUnsigned) {
    return false;
  }

}
