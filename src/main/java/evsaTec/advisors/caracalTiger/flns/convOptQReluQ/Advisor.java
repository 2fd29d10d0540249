/*
 * Lays out convolution coefficients for the optimised conv path. 8-bit tensors pass through
 * unchanged. Narrower coefficients have dims 3 and 4 merged, are packed into SIMD along dims 0 and
 * 3, and are then permuted.
 */
package evsaTec.advisors.caracalTiger.flns.convOptQReluQ;

import evsaTec.advisors.common.flns.convOptQReluQ.AdvisorInterface;

import dsp.common.Etensor;

import java.util.Arrays;

import network.parser.general.Services;

public class Advisor implements AdvisorInterface {


  @Override
  /**
   * this function creates a SIMD tensor for the coefficients in the caracal kernel memory pattern.
   *
   */
  public Etensor getCoeffEtensorSimd(Etensor etensor) {
    int coeffNofBits = etensor.getMant().getNofBits();
    if (coeffNofBits == 8) return etensor;
    Etensor fourDims = Etensor.uniteDims(etensor, 3, 4);
    // The SIMD sizes are 32 along dim 0 and 8/coeffNofBits along dim 3, so 4-bit coefficients pack
    // 2 values and 2-bit coefficients pack 4.
    Etensor simdEtensor = Services.scalar2Simd(fourDims, Arrays.asList(0, 3), Arrays.asList(32, 8 / coeffNofBits));
    Etensor permuted = Etensor.permute(simdEtensor, Arrays.asList(0, 2, 3, 1, 4));

    return permuted;
  }

}
