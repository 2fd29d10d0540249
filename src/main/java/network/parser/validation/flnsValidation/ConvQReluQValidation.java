/*
 * Validates a quantized convolution node with ReLU. exec runs the base checks, then checks the
 * rank, ML axis, bit widths and ML sizes of the coefficient, bias, input and output descriptors.
 * It then reads the padding, stride and dilation parameters, rejects negative or out-of-range
 * values, and calls the overridable specificChecks hook before checkCoeffBiasTightness. Rule
 * failures are raised through exception, while the tightness pass only logs warnings. Subclasses
 * replace specificChecks with their own size rules, and other validators call the static tightness
 * check directly.
 */
package network.parser.validation.flnsValidation;

import evsaTec.advisors.common.Provider;

import const_names.flns.RegConvNames;

import dsp.common.TestOptions;
import dsp.common.chip.ChipSettings;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;
import java.util.List;

import network.parser.general.Services;
import network.parser.validation.FlnValidation;

import static dsp.common.Calc.log2;
import static dsp.common.enums.TensorLayout.C_H_W;
import static dsp.common.tensorflp.TensorFlp.getSliceData;
import static java.lang.Math.abs;
import static java.lang.Math.floor;
import static java.util.Arrays.asList;
import static network.parser.general.Validation.checkMlAxis;
import static network.parser.general.Validation.checkMlSize;
import static network.parser.general.Validation.checkNbits;
import static network.parser.general.Validation.checkNofDim;
import static network.parser.general.Validation.exception;

public class ConvQReluQValidation extends FlnValidation {
  /**
   * Selects where the coefficients come from: ConvDynQReluQ reads them as a runtime input, and any
   * other type reads them from the constants.
   */
  public FlnType flnType = FlnType.ConvQReluQ;
  public final static String coeffName = RegConvNames.INSTANCE.getCoeffName();
  public final static String biasName = RegConvNames.INSTANCE.getBiasName();
  public final static String ifmapName = RegConvNames.INSTANCE.getInputName();
  public final static String ofmapName = RegConvNames.INSTANCE.getOutputName();
  public final static String dilationHName = RegConvNames.INSTANCE.getDilationHName();
  public final static String dilationWName = RegConvNames.INSTANCE.getDilationWName();
  public final static String reluThHighName = RegConvNames.INSTANCE.getReluThHighName();
  private static final int ifmapPortIdx = 0, weightsPortIdx = 1, biasPortIdx = 2;

  public ConvQReluQValidation(FlnType flnType) {
    this.flnType = flnType;
  }

  public ConvQReluQValidation() {
  }

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);
    TensorDescFlp coeffDesc = flnType.equals(FlnType.ConvDynQReluQ) ?
      (flnLogicInfo.getInput(coeffName)) :
      (flnLogicInfo.getConst(coeffName).getDesc());
    checkNofDim(coeffName, coeffDesc, 4);
    // The ML axis is the output-channel axis: 0 for C_H_W and 3 for any other layout.
    // checkCoeffBiasTightness slices channels along the same axis.
    int expectedMlAxis = coeffDesc.getTensorLayout().equals(C_H_W) ? 0 : 3;
    checkMlAxis(coeffName, coeffDesc, expectedMlAxis);
    TensorDescFlp biasDesc = flnLogicInfo.getConst(biasName).getDesc();
    checkNofDim(biasName, biasDesc, 1);
    TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
    // Input bit widths come from the advisor, while the output widths below are fixed at 8 or 16.
    List<Integer> ifmapBits = Provider.converterProvider.getConvQReluQAdvisor().ifmapSupportedBitNum();
    checkNbits(ifmapName, ifmapDesc, ifmapBits);
    checkMlSize(ifmapName, ifmapDesc, 1);
    TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
    List<Integer> ofmapBits = Arrays.asList(8, 16);
    checkNbits(ofmapName, ofmapDesc, ofmapBits);
    checkMlSize(ofmapName, ofmapDesc, 1);

    // Kernel dims are read from physical indices 0 and 1, and the input's physical shape is read
    // as H, W, C at indices 0, 1 and 2.
    int kH = coeffDesc.getPhysicalShape().get(0);
    int kW = coeffDesc.getPhysicalShape().get(1);
    int H = ifmapDesc.getPhysicalShape().get(0);
    int W = ifmapDesc.getPhysicalShape().get(1);
    int phLow = flnLogicInfo.getParam("zpHLow").getInt();
    int phTop = flnLogicInfo.getParam("zpHTop").getInt();
    int pwLeft = flnLogicInfo.getParam("zpWLeft").getInt();
    int pwRight = flnLogicInfo.getParam("zpWRight").getInt();
    int sH = flnLogicInfo.getParam("strideH").getInt();
    int sW = flnLogicInfo.getParam("strideW").getInt();
    // A dilation parameter that is absent counts as 1, meaning no dilation on that axis.
    int dH = flnLogicInfo.getParam(dilationHName) == null ? 1 : flnLogicInfo.getParam(dilationHName).getInt();
    int dW = flnLogicInfo.getParam(dilationWName) == null ? 1 : flnLogicInfo.getParam(dilationWName).getInt();
    int cIn = ifmapDesc.getPhysicalShape().get(2);

    exception(phLow >= 0, "pHLow can't be negative");
    exception(phTop >= 0, "phTop can't be negative");
    exception(pwLeft >= 0, "pwLeft can't be negative");
    exception(pwRight >= 0, "pwRight can't be negative");
    // A stride of 0 passes these checks, because only negative values are rejected.
    exception(sH >= 0, "sH can't be negative");
    exception(sW >= 0, "sW can't be negative");
    exception(H < MAX_INC, "H must be smaller then 32k");
    // Dilation and stride may not both exceed 1. For example, dH=2, dW=1 with sH=sW=1 passes, but
    // dH=2 with sH=2 fails, since neither product is 1.
    exception(dH * dW == 1 || sH * sW == 1, "for Dilated Convolution sH and sW should be 1");
    if (dH > 1) {
      exception(dH <= H, "Dilation_rate_H=" + dH + " is larger than H=" + H + " - not supported");
    }
    if (dW > 1) {
      exception(dW <= W, "Dilation_rate_W=" + dW + " is larger than W=" + W + " - not supported");
    }

    // The hook runs only after every generic check has passed, and before the tightness scan.
    specificChecks(H, W, kH, kW, sH, sW, phLow, phTop, pwLeft, pwRight, cIn);
    checkCoeffBiasTightness(flnLogicInfo);
  }


  /**
   * The padded input must be at least kernel-sized. For example, H=5 with padding 1 and 1 gives 7,
   * which passes for kH=7. The kernel footprint, with Cin rounded up to 256 as the message states,
   * must fit below the L1 byte limit. For example, a 3x3 kernel with cin=100 gives 9*256=2304,
   * which must be less than L1_DSPC_SIZE*32.
   */
  protected void specificChecks(int H, int W, int kH, int kW, int sH, int sW, int phLow, int phTop, int pwLeft, int pwRight, int cin) {
    exception(H + phLow + phTop >= kH, "H+padding_H must be larger than kernelH");
    exception(W + pwLeft + pwRight >= kW, "W+padding_H must be larger than kernelW");
    int cinRoundUp = Services.roundUp(cin, 256);
    int bytesInL1C = ChipSettings.L1_DSPC_SIZE * 32;
    exception(kH * kW * cinRoundUp < bytesInL1C, "kH*kW*Ceil(Cin,256) should be smaller than " + bytesInL1C);
  }

  /**
   * Scans every output channel, one per bias element, and computes |value|/ML. A bias below 0.5,
   * or a coefficient channel whose largest value is below 0.5, is not tight. Its backoff is
   * floor(log2(1/ratio)), so a ratio of 0.1 gives floor(3.32)=3. Only the worst channel of each
   * kind is logged, and this method never throws.
   */
  public static void checkCoeffBiasTightness(FlnInfoLogic flnInfoLogic) {
    int biasNofNonTightOchs = 0;
    int nofBitsMaxBackoffBias = 0;
    int ochMaxBackoffIdxBias = -1;
    double mlMaxBackoffBias = 0;
    double absMaxBackoffBias = 0;

    int coeffNofNonTightOchs = 0;
    int nofBitsMaxBackoffCoeff = 0;
    int ochMaxBackoffIdxCoeff = -1;
    double mlMaxBackoffCoeff = 0;
    double absMaxBackoffCoeff = 0;

    TensorFlp biasTensor = flnInfoLogic.getConst(biasName);
    // Coefficients count as static only when the constant map holds more than the bias. In the
    // dynamic case the empty TensorFlp is never read.
    boolean staticCeoff = flnInfoLogic.getConstMap().size() > 1;
    TensorFlp coeffTensor = new TensorFlp();
    if (staticCeoff)
      coeffTensor = flnInfoLogic.getConst(coeffName);
    int nofOch = biasTensor.getTotalSize();
    for (int ochIdx = 0; ochIdx < nofOch; ochIdx++) {
      // Bias
      int mlBiasIdx = biasTensor.getDesc().getMl().size() == 1 ? 0 : ochIdx;
      double mlBias = biasTensor.getDesc().getMl().get(mlBiasIdx);
      double absValBias = abs(biasTensor.getData()[ochIdx]);
      double biasRatio = absValBias / mlBias;
      // Channels with a very small ML, or with a bias of exactly zero, are skipped. Any ratio
      // below 0.5 gives a backoff of at least 1, so the first such channel always replaces the
      // initial 0.
      if (biasRatio < 0.5 && mlBias > 2.328306436538696e-10 && biasRatio != 0) {
        biasNofNonTightOchs++;
        int nofBitsBackoffBias = (int) floor(log2(1 / biasRatio));
        // The strict comparison keeps the lowest channel index when backoffs tie.
        if (nofBitsMaxBackoffBias < nofBitsBackoffBias) {
          nofBitsMaxBackoffBias = nofBitsBackoffBias;
          ochMaxBackoffIdxBias = ochIdx;
          mlMaxBackoffBias = mlBias;
          absMaxBackoffBias = absValBias;
        }
      }
      // Coeff
      if (staticCeoff) {
        int mlCoeffIdx = coeffTensor.getDesc().getMl().size() == 1 ? 0 : ochIdx;
        double mlCoeff = coeffTensor.getMl().get(mlCoeffIdx);
        if (mlCoeff <= 2.328306436538696e-10)
          continue;
        // Takes one channel along the ML axis with length 1, keeps full extent on the other three
        // axes, and uses a step of 1.
        List<Integer> offset = (coeffTensor.getDesc().getTensorLayout().equals(C_H_W)) ?
          asList(ochIdx, 0, 0, 0) :
          asList(0, 0, 0, ochIdx);
        List<Integer> length = (coeffTensor.getDesc().getTensorLayout().equals(C_H_W)) ?
          asList(1, coeffTensor.getShape().get(1), coeffTensor.getShape().get(2), coeffTensor.getShape().get(3)) :
          asList(coeffTensor.getShape().get(0), coeffTensor.getShape().get(1), coeffTensor.getShape().get(2), 1);

        double[] curOchCoeffData = getSliceData(coeffTensor, offset, asList(1, 1, 1, 1), length);
        // check at least one value that is larger than th
        boolean isCoeffOchTight = false;
        double coeffMaxRatio = 0;
        double absValCoeffWarning = 0;
        // The loop stops at the first value with a ratio of at least 0.5. The running maxima are
        // used only when no such value exists, and in that case the whole slice was scanned.
        for (double curCoeffVal : curOchCoeffData) {
          double absValCoeff = abs(curCoeffVal);
          absValCoeffWarning = Math.max(absValCoeffWarning, absValCoeff);
          double coeffRatio = absValCoeff / mlCoeff;
          coeffMaxRatio = Math.max(coeffMaxRatio, coeffRatio);
          if (coeffRatio >= 0.5) {
            isCoeffOchTight = true;
            break;
          }
        }
        // An all-zero channel counts as tight, which also keeps log2(1/0) out of the backoff.
        if (coeffMaxRatio == 0) isCoeffOchTight = true;
        if (!isCoeffOchTight) {
          coeffNofNonTightOchs++;
          int nofBitsBackoffCoeff = (int) floor(log2(1 / coeffMaxRatio));
          if (nofBitsMaxBackoffCoeff < nofBitsBackoffCoeff) {
            nofBitsMaxBackoffCoeff = nofBitsBackoffCoeff;
            ochMaxBackoffIdxCoeff = ochIdx;
            mlMaxBackoffCoeff = mlCoeff;
            absMaxBackoffCoeff = absValCoeffWarning;
          }
        }
      }
    }
    // Only the worst channel's index, ML, value and backoff are logged; the count of non-tight
    // channels is not reported.
    if (biasNofNonTightOchs > 0) {
      TestOptions.getInstance().logger.warn("Id = " + flnInfoLogic.getDnnConvLayerId() + ": Detect convolution bias tensor with suboptimal dynamic range values. ChannelOut = " + ochMaxBackoffIdxBias + " , ML = " + mlMaxBackoffBias + " , Abs(val) = " + absMaxBackoffBias);
      TestOptions.getInstance().logger.info("FlnId=" + flnInfoLogic.getDnnConvFlnId() + " bias qInfo might be bad (not tight) for output channel " + ochMaxBackoffIdxBias + " backOffBits=" + nofBitsMaxBackoffBias);
    }
    if (coeffNofNonTightOchs > 0) {
      TestOptions.getInstance().logger.warn("Id = " + flnInfoLogic.getDnnConvLayerId() + ": Detect convolution coefficients tensor with suboptimal dynamic range values. ChannelOut = " + ochMaxBackoffIdxCoeff + " , ML = " + mlMaxBackoffCoeff + " , max(Abs(val)) = " + absMaxBackoffCoeff);
      TestOptions.getInstance().logger.info("FlnId=" + flnInfoLogic.getDnnConvFlnId() + " weights qInfo might be bad (not tight) for output channel " + ochMaxBackoffIdxCoeff + " backOffBits=" + nofBitsMaxBackoffCoeff);
    }
  }

}
