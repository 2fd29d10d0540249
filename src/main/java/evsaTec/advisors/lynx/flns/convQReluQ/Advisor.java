/*
 * Configures the convQReluQ flow for this target, mostly with constants and a few small
 * calculations. The computed parts are routine-shape selection, backoff choice and SIMD or
 * decompression sizing. getBackoffOpt depends on getNumOfSums, and calculateOutCh depends on
 * coeffOchFactor, whose constant 1 makes the channel count equal coefficient dimension 4. The
 * builders return a ReluQSb for activation, a ConvPsumTdb with the LYNX bus configuration, and a
 * rebuilt ConvPsumInFsumOutSb for the last big-kernel convolution.
 */
package evsaTec.advisors.lynx.flns.convQReluQ;

import evsaTec.advisors.common.Provider;
import evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface;

import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.ConvPsumSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.lynx.ConvPsumInFsumOutSb;
import converter.stages.sb.blocks.lynx.ReluQSb;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.etdmodel.boxes.ConvCommonTdb;
import dsp.etdmodel.boxes.ConvPsumTdb;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;

import services.conv.ConvRoutineParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class Advisor implements AdvisorInterface {

  @Override
  public boolean splitQReluQ() {
    return true;
  }

  @Override
  public ReluCommonSb createActivationWithLut(
      ReluCommonSb origNode, SbData ifmap, int activationInExp, int activationOutExp,
      String nonLinear, SbData lut, int padding, Map<String, Tuple2<Node, String>> portMap,
      int convOutputExp, int ofmapSimd) {
    ReluCommonSb reluQ = new ReluQSb(
        origNode.getTag(), origNode, ifmap, lut, convOutputExp, ofmapSimd
    );
    return reluQ;
  }

  @Override
  public ConvRoutineParams getUsedRoutine(
      int kh, int kw, int ichs32, int ochs8, int coeffSimd, int ifmapSimd, boolean unsignedMatrixMulConv) {
    int usedKh;
    int usedkW;
    int usedIch32;
    int usedOch8;
    // The 3x3 test runs before the 2x2 test, so a 6x6 kernel takes the 3x3 routine. A 4x6 kernel
    // fails it and takes 2x2. floorMod gives 0 for a zero size, so 0 matches both tests.
    if (Math.floorMod(kh, 3) == 0 && Math.floorMod(kw, 3) == 0) {
      usedKh = 3;
      usedkW = 3;
      usedIch32 = 1;
      usedOch8 = 4;
    } else {
      if (Math.floorMod(kh, 2) == 0 && Math.floorMod(kw, 2) == 0) {
        usedKh = 2;
        usedkW = 2;
        usedIch32 = 1;
        usedOch8 = 4;
      } else {
        // Every other kernel, for example 1x1 or 5x5, falls to the 1x1 routine. Only in this
        // branch do the SIMD widths and channel counts choose the ich/och grouping.
        usedKh = 1;
        usedkW = 1;
        /*
         * Support for optimized routines in 64bit case ich4_och4, ich2_och8
         */
        if (coeffSimd == 64 && ifmapSimd == 64) {
          // ich2_och8
          if (ochs8 % 8 == 0 && ichs32 <= 2 && kh == 1 && kw == 1) {
            usedIch32 = 2;
            usedOch8 = 8;
            // ich4_och4
          } else {
            usedIch32 = 4;
            usedOch8 = 4;
          }
        } else {
          // This needs both widths at 32, exactly one ich group, och a multiple of 8 and a 1x1
          // kernel. Any other mix, including mismatched widths, gives (1,1,2,4).
          if (coeffSimd == 32 && ifmapSimd == 32 && ochs8 % 8 == 0 && ichs32 == 1 && kh == 1 && kw == 1) {
            usedIch32 = 1;
            usedOch8 = 8;
          } else {
            usedIch32 = 2;
            usedOch8 = 4;
          }
        }
      }
    }
    return new ConvRoutineParams(usedKh, usedkW, usedIch32, usedOch8);
  }

  @Override
  public ConvCommonTdb createConvPsumTdb(
      String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap, EtensorDescriptor ofmap,
      int numOfShifts, int backOffOptim, int dilationW) {
    ConvCommonTdb tdbox = new ConvPsumTdb(tag, coeff, psum, ifmap, ofmap, numOfShifts, backOffOptim, dilationW, ConvPsumTdb
        .HwBusConfig.LYNX_BUS_CONFIG);
    return tdbox;
  }

  @Override
  public void setBiasCopyMemConstraintsIdx(ShapeBox biasSb) {
    biasSb.setMemConstraintsIdx(9);
  }

  @Override
  public boolean lsbDecoding() {
    return true;
  }


  @Override
  public boolean addUnsignedIfmapBiasCompensation(boolean ifmapUnsigned) {
    return false;
  }

  @Override
  public boolean copyCoeff() {
    return true;
  }

  @Override
  public void addBiasToConv(int ichGrpIdx, int numOfGrps, ShapeBox curConv, PlaceHolderSb biasPh, NodeGraph sg) {
    // Only the last input-channel group receives the bias edge, so the bias joins the partial sums
    // once. With numOfGrps = 3, only index 2 connects.
    if (ichGrpIdx == numOfGrps - 1)
      sg.addEdge(biasPh, curConv, new EdgeInfo(PlaceHolderSb.outPort, ConvPsumSb.biasPort));
  }

  @Override
  public int calculateOutCh(Map<String, SbData> inPortMap) {
    SbData coeffShape = inPortMap.get("coeff");
    // Because coeffOchFactor always returns 1, the result is dimension 4 of the coeff data, cast
    // to int.
    double coeffOchFactor = coeffOchFactor(coeffShape.getMant().getDimSizes());
    int outputCh = (int) (coeffShape.getDimSizes(4) * coeffOchFactor);
    return outputCh;
  }

  @Override
  public boolean reluLutInUse() {
    return true;
  }

  @Override
  public int getNumOfCoeffOchGroups(ConvRoutineParams convRoutineParams, double coeffOchFactor) {
    return 4;
  }

  @Override
  public ConvCommonSb createLastConvForConvGroupBigKernel(String tag, ConvCommonSb origConv) {
    // Only a ConvPsumInFsumOutSb is rebuilt under the new tag. Any other convolution comes back as
    // the same instance, and the tag is ignored.
    if (origConv instanceof ConvPsumInFsumOutSb) {
      ConvPsumInFsumOutSb origConvPsumInPsumOut = (ConvPsumInFsumOutSb) origConv;
      return new ConvPsumInFsumOutSb(tag, origConvPsumInPsumOut);
    }
    return origConv;
  }

  @Override
  public boolean dilationOptimizationCase(int kH, int kW) {
    return false;
  }

  @Override
  public List<Integer> ifmapSupportedBitNum() {
    return Arrays.asList(2, 4, 8);
  }

  @Override
  public double coeffOchFactor(List<Integer> coeffShape) {
    return 1;
  }

  @Override
  public int coeffIchFactor(int ifmapSimdSize, int coeffSimdSize) {
    // Integer division gives 64 / 32 = 2. A coefficient SIMD narrower than the ifmap SIMD gives 0.
    return coeffSimdSize / ifmapSimdSize;
  }

  @Override
  public int coeffIchAfterDecompression(int coeffIch, int simdSize) {
    // Multiplying first avoids truncation: 3 channels at SIMD 64 give 3 * 64 / 32 = 6, and 1
    // channel at SIMD 16 gives 0.
    return coeffIch * simdSize / 32;
  }

  @Override
  public Etensor getCoeffEtensorSimd(Etensor etensor) {
    Etensor coeffEtensorSimd = Services.scalar2Simd(etensor, 2);
    return coeffEtensorSimd;
  }

  @Override
  public int coeffSimdSize(int numOfBits) {
    // 8 bits give 32, 4 bits give 64 and 2 bits give 128. Zero bits throws ArithmeticException.
    return 256 / numOfBits;
  }

  @Override
  public int sdspProcessingNumOfBits(int coeffNumOfBits, int ifmapNumOfBits) {
    int sdspProcessingNumOfBits;
    // Only 4-bit by 4-bit processing stays at 4 bits. Any other pairing, such as 4-bit
    // coefficients with an 8-bit ifmap, uses 8.
    if (coeffNumOfBits == 4 && ifmapNumOfBits == 4) {
      sdspProcessingNumOfBits = 4;
    } else {
      sdspProcessingNumOfBits = 8;
    }
    return sdspProcessingNumOfBits;
  }

  @Override
  public int getKernelHSize(ShapeBox convCommonSb) {
    return convCommonSb.getParamData("kernelH").getInt();
  }

  @Override
  public int getKernelWSize(ShapeBox convCommonSb) {
    return convCommonSb.getParamData("kernelW").getInt();
  }

  @Override
  public int getNumOfSums(Shape shape) {
    // Dividing the total size by the last dimension gives the product of the leading dimensions:
    // [2,3,16] gives 96 / 16 = 6.
    return shape.getTotalSize() / shape.getDimSizes(shape.getNumOfDim() - 1);
  }

  @Override
  public int getBackoffOpt(int prevBackOff, Shape shape, int ifmapNumOfBits, int coeffNBits, int convOfmapBits, int numOfSums) {
    // ConvTranspose never gets a backoff optimization.
    if( Provider.converterProvider.getFlnType().equals(FlnType.ConvTranspose))
      return 0;
    int unsignedBit = 1;
    // Subtracts from the ofmap width one unsigned bit, ceil(log2) of the sum count taken from the
    // shape rather than from numOfSums, and the coefficient and ifmap widths. For example, 32 - 1
    // - 3 - 8 - 8 = 12 for 6 sums and 8-bit operands.
    int bits = convOfmapBits - unsignedBit - (int) Math.ceil(Calc.log2(getNumOfSums(shape))) - coeffNBits - ifmapNumOfBits;
    List<Integer> posibleBackoffOpt = Arrays.asList(12, 8, 4, 0);
    // Candidates are tried from the largest down, with strict comparisons. With bits = 12 and
    // prevBackOff = 16, 12 fails and 8 is returned. If no candidate fits, the result is 0.
    for (int i : posibleBackoffOpt) {
      if (bits > i && prevBackOff > i) {
        return i;
      }
    }
    return 0;
  }

  @Override
  public boolean coeffCopyDecompressionRequired(int ifmapSimdSize, int coeffSimdSize) {
    boolean copyDecompressionRequired;
    // Only a 32-wide ifmap with a wider coefficient SIMD needs copy decompression. Equal widths or
    // a 64-wide ifmap return false.
    if (ifmapSimdSize == 32 && coeffSimdSize > 32) {
      copyDecompressionRequired = true;
    } else {
      copyDecompressionRequired = false;
    }
    return copyDecompressionRequired;
  }

  @Override
  public boolean copyLut() {
    return true;
  }

  @Override
  public boolean coeffDecompressionRequired(int ifmapNbits, int coeffNbits) {
    // For example, 8-bit ifmap with 4-bit coefficients returns true, while 8/8 or 4/2 returns
    // false.
    if (ifmapNbits == 8 && coeffNbits < 8) {
      return true;
    }
    return false;
  }

  @Override
  public boolean quarterNonLinearSupported() {
    return true;
  }

  @Override
  public int maxGroupChSupportedInActivation(int convRoutineOch) {
    // The result is never below 4: a routine och of 8 gives 8, and an och of 4 or less gives 4.
    return Math.max(4, convRoutineOch);
  }

}
