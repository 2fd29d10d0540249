/*
 * Overrides the shared grouped-convolution advisor with fixed answers for this target. The routine
 * shape depends only on whether ConvGr32Ich.is2Path accepts the kernel height, and LUT copying is
 * always on.
 */
package evsaTec.advisors.lynx.flns.convGrQrQ;

import converter.stages.sb.conv.ConvGr32Ich;

import java.util.List;

import services.conv.ConvRoutineParams;

public class Advisor extends evsaTec.advisors.common.flns.convGrQrQ.Advisor {

  @Override
  public ConvRoutineParams getUsedRoutine(
      int kh, int kw, int ichs32, int ochs8, int coeffSimd, int ifmapSimd, boolean unsignedMatrixMulConv) {
    // kh0Kw0 - [2,2]. kh1Kw0 - [3,3]
    if (ConvGr32Ich.is2Path(kh)) {
      return new ConvRoutineParams(2, 2, 2, 4);
    } else {
      return new ConvRoutineParams(3, 3, 1, 4);
    }
  }

  @Override
  public double coeffOchFactor(List<Integer> coeffShape) {
    // Floating division keeps fractions, so a first coefficient dimension of 64 gives 2.0 and 16
    // gives 0.5.
    return coeffShape.get(0) / 32.0;
  }

  @Override
  public boolean copyLut() {
    return true;
  }

}
