/*
 * Validates a transposed convolution by reusing ConvQReluQValidation. The constructor sets the
 * type to ConvTranspose, and exec applies the parent's checks and then the dilation-or-stride rule
 * again. specificChecks replaces the parent's padded-size and L1 footprint rules with
 * stride-versus-kernel limits.
 */
package network.parser.validation.flnsValidation;

import dsp.common.enums.FlnType;
import dsp.logic.FlnInfoLogic;

import static network.parser.general.Validation.exception;

public class ConvTransposeQReluQValidation extends ConvQReluQValidation {
  public ConvTransposeQReluQValidation() {
    flnType = FlnType.ConvTranspose;
  }

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);
    int sH = flnLogicInfo.getParam("strideH").getInt();
    int sW = flnLogicInfo.getParam("strideW").getInt();
    int dH = flnLogicInfo.getParam(dilationHName) == null ? 1 : flnLogicInfo.getParam(dilationHName).getInt();
    int dW = flnLogicInfo.getParam(dilationWName) == null ? 1 : flnLogicInfo.getParam(dilationWName).getInt();
    exception(dH * dW == 1 || sH * sW == 1, "for Dilated Convolution sH and sW should be 1");

  }

  @Override
  protected void specificChecks(int H, int W, int kH, int kW, int sH, int sW, int phLow, int phTop, int pwLeft, int pwRight, int cIn) {
    // The stride may equal the kernel but not exceed it. For example, kH=3 with sH=4 fails.
    exception(kH >= sH, "strideH can't be larger than kernelH");
    exception(kW >= sW, "strideW can't be larger than kernelW");
  }
}
