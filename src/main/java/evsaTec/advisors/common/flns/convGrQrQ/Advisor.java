/*
 * Advises the grouped quantized convolution-ReLU path. It decides how strides and kernels are
 * decomposed, prepares grouped coefficient tensors for that decomposition and answers several
 * fixed queries. Most other queries are passed unchanged to a chip-specific convQReluQ advisor,
 * which the constructor chooses once. Coefficient preparation runs as a fixed chain:
 * splitTensorByCo pads the tensor and cuts it into small single-output-channel pieces. The
 * polyphase or big-kernel logic then re-lays out each piece after padKernel, the pieces are
 * concatenated along dim 2, and reshapeCoeffAndSetSimd packs the result into SIMD form. The
 * channel padding that was used goes back to the caller with the prepared tensor.
 */
package evsaTec.advisors.common.flns.convGrQrQ;

import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.conv.ConvGr32Ich;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.chip.ChipManager;
import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;
import dsp.etdmodel.boxes.ConvCommonTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffGr;

import services.conv.ConvRoutineParams;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class Advisor implements AdvisorInterface {
  /**
   * Chip-specific delegate, assigned only in the constructor and read by every forwarding method
   * below.
   */
  evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface convqrqAdvisor;

  public Advisor() {
    // ChipManager.chipName is read only once, so changing it after construction does not switch
    // the delegate; LYNX gets the lynx advisor, any other chip name the caracalTiger one.
    convqrqAdvisor = ChipManager.chipName.equals(HwDescName.LYNX) ? new evsaTec.advisors.lynx.flns.convQReluQ.Advisor() : new evsaTec.advisors.caracalTiger.flns.convQReluQ.Advisor();
  }

  @Override
  public ConvGrQrQL2P.DecompositionType getDecompositionType(int coeffNbits, int ifmapNbits, int strideH, int strideW, int kernelH, int kernelW, int groupSize, int dilatedH, int dilatedW) {
    // Only the strides and kernel sizes are consulted; bit widths, group size and dilation are
    // ignored. Strides (2,4) give POLY_PHASE whatever the kernel, while (2,1) fall through to the
    // kernel test.
    if (strideH % 2 == 0 && strideW % 2 == 0) {
      return ConvGrQrQL2P.DecompositionType.POLY_PHASE;
    } else {
      // NONE only when both kernel dimensions are below 1; a kernel with either side at least 1,
      // such as 3x1, gets BIG_KERNEL.
      if (kernelH < 1 && kernelW < 1) {
        return ConvGrQrQL2P.DecompositionType.NONE;
      } else {
        return ConvGrQrQL2P.DecompositionType.BIG_KERNEL;
      }
    }
  }

  /**
   * Methods that only forward to the delegate return its answer unchanged.
   */
  @Override
  public boolean splitQReluQ() {
    return convqrqAdvisor.splitQReluQ();
  }

  @Override
  public ReluCommonSb createActivationWithLut(ReluCommonSb origNode, SbData ifmap, int activationInExp, int activationOutExp, String nonLinear, SbData lut,
                                              int padding, Map<String, Tuple2<Node, String>> portMap, int convOutputExp, int ofmapSimd) {
    return convqrqAdvisor.createActivationWithLut(origNode, ifmap, activationInExp, activationOutExp, nonLinear, lut, padding, portMap, convOutputExp, ofmapSimd);
  }

  @Override
  public ConvRoutineParams getUsedRoutine(int kh, int kw, int ichs32, int ochs8, int coeffSimd, int ifmapSimd, boolean unsignedMatrixMulConv) {
    // The routine depends only on the kernel height; every other argument is ignored.
    if (ConvGr32Ich.is2Path(kh)) {
      return new ConvRoutineParams(2, 2, 2, 2);
    }
    return new ConvRoutineParams(3, 3, 1, 1);
  }

  @Override
  public ConvCommonTdb createConvPsumTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap, EtensorDescriptor ofmap, int numOfShifts, int backOffOptim, int dilationW) {
    return convqrqAdvisor.createConvPsumTdb(tag, coeff, psum, ifmap, ofmap, numOfShifts, backOffOptim, dilationW);
  }

  @Override
  public void setBiasCopyMemConstraintsIdx(ShapeBox biasSb) {
    convqrqAdvisor.setBiasCopyMemConstraintsIdx(biasSb);
  }

  @Override
  public boolean lsbDecoding() {
    return convqrqAdvisor.lsbDecoding();
  }

  @Override
  public boolean addUnsignedIfmapBiasCompensation(boolean ifmapUnsigned) {
    return convqrqAdvisor.addUnsignedIfmapBiasCompensation(ifmapUnsigned);
  }

  @Override
  public boolean copyCoeff() {
    return convqrqAdvisor.copyCoeff();
  }

  @Override
  public void addBiasToConv(int ichGrpIdx, int numOfGrps, ShapeBox curConv, PlaceHolderSb biasPh, NodeGraph sg) {
    convqrqAdvisor.addBiasToConv(ichGrpIdx, numOfGrps, curConv, biasPh, sg);
  }

  @Override
  public int calculateOutCh(Map<String, SbData> inPortMap) {
    return convqrqAdvisor.calculateOutCh(inPortMap);
  }

  @Override
  public boolean reluLutInUse() {
    return convqrqAdvisor.reluLutInUse();
  }

  @Override
  public int getNumOfCoeffOchGroups(ConvRoutineParams convRoutineParams, double coeffOchFactor) {
    // Ignores coeffOchFactor and reports the routine's own ochs8 count.
    return convRoutineParams.getOchs8();
  }

  @Override
  public ConvCommonSb createLastConvForConvGroupBigKernel(String tag, ConvCommonSb origConv) {
    return convqrqAdvisor.createLastConvForConvGroupBigKernel(tag, origConv);
  }

  @Override
  public boolean dilationOptimizationCase(int kH, int kW) {
    return convqrqAdvisor.dilationOptimizationCase(kH, kW);
  }

  @Override
  public List<Integer> ifmapSupportedBitNum() {
    return convqrqAdvisor.ifmapSupportedBitNum();
  }

  @Override
  public double coeffOchFactor(List<Integer> coeffShape) {
    return convqrqAdvisor.coeffOchFactor(coeffShape);
  }

  @Override
  public int coeffIchFactor(int ifmapSimdSize, int coeffSimdSize) {
    return convqrqAdvisor.coeffIchFactor(ifmapSimdSize, coeffSimdSize);
  }

  @Override
  public int coeffIchAfterDecompression(int coeffIch, int simdSize) {
    return convqrqAdvisor.coeffIchAfterDecompression(coeffIch, simdSize);
  }

  @Override
  public Etensor getCoeffEtensorSimd(Etensor etensor) {
    return convqrqAdvisor.getCoeffEtensorSimd(etensor);
  }

  @Override
  public int coeffSimdSize(int numOfBits) {
    return convqrqAdvisor.coeffSimdSize(numOfBits);
  }

  @Override
  public int sdspProcessingNumOfBits(int coeffNumOfBits, int ifmapNumOfBits) {
    return convqrqAdvisor.sdspProcessingNumOfBits(coeffNumOfBits, ifmapNumOfBits);
  }

  @Override
  public boolean coeffCopyDecompressionRequired(int ifmapSimdSize, int coeffSimdSize) {
    return convqrqAdvisor.coeffCopyDecompressionRequired(ifmapSimdSize, coeffSimdSize);
  }

  @Override
  public boolean copyLut() {
    return false;
  }

  @Override
  public boolean coeffDecompressionRequired(int ifmapNbits, int coeffNbits) {
    return convqrqAdvisor.coeffDecompressionRequired(ifmapNbits, coeffNbits);
  }

  @Override
  public int getKernelHSize(ShapeBox convCommonSb) {
    // Kernel height is dim 1 of the coeff port's mantissa and width is dim 2, so the two getters
    // must follow the same layout.
    return ((SbData) convCommonSb.getPortData("coeff")).getMant().getDimSizes(1);
  }

  @Override
  public int getKernelWSize(ShapeBox convCommonSb) {
    return ((SbData) convCommonSb.getPortData("coeff")).getMant().getDimSizes(2);
  }

  @Override
  public int getNumOfSums(Shape shape) {
    // Product of every dimension except the last: shape [2,3,4] has 24 elements, and 24 / 4 = 6
    // sums.
    return shape.getTotalSize() / shape.getDimSizes(shape.getNumOfDim() - 1);
  }

  @Override
  public int getBackoffOpt(int prevBackOff, Shape shape, int ifmapNumOfBits, int coeffNBits, int convOfmapBits, int numOfSums) {
    return 0;
  }

  @Override
  public FlnType getFlnType(int kh, int kw, int gr, int weightsNbits, int ifmapNbits) {
    // Same type for any kernel, group or bit width.
    return FlnType.ConvGrQReluQ;
  }

  @Override
  public int getOrigKernelH(SbData coeff) {
    // Doubles the stored dim 1 size, so 3 becomes 6; the result is always even.
    return 2 * coeff.getDimSizes(1);
  }

  @Override
  public int getOrigKernelW(SbData coeff) {
    return 2 * coeff.getDimSizes(2);
  }

  @Override
  public boolean isConvGrNewSolution() {
    return false;
  }


  @Override
  public Tuple2<Integer, Integer> getStridesFromOrigStrides(int origStrideH, int OrigStrideW) {
    int strideH, strideW;
    // Mixed parity forces stride 1 on both axes; same parity maps each even stride to 2 and each
    // odd one to 1. (4,6) gives (2,2), (3,5) gives (1,1), (2,3) gives (1,1).
    if (origStrideH % 2 != OrigStrideW % 2) { // strides of different parity - no polyphase
      strideH = 1;
      strideW = 1;
    } else {
      strideH = (origStrideH % 2 == 0) ? 2 : 1;
      strideW = (OrigStrideW % 2 == 0) ? 2 : 1;
    }
    return new Tuple2<>(strideH, strideW);
  }

  @Override
  public Tuple2<Etensor, Integer> coeffPrepGeneralGroup(Etensor coeff, ConvGrQrQL2P.DecompositionType decompositionType, int coeffOchGranularity) throws RuntimeException {
    // Each inner list holds the single-output-channel pieces of one channel slice; the second
    // value is the channel padding applied.
    Tuple2<List<List<Etensor>>, Integer> listOfEtensorListsAndPadd = splitTensorByCo(coeff, coeffOchGranularity);
    List<List<Etensor>> listOfEtensorLists = listOfEtensorListsAndPadd.first;

    // Starts empty and grows along dim 2, so the output order is slices outer and output channels
    // inner.
    Etensor finalTensor = new Etensor();
    for (List<Etensor> tensorList : listOfEtensorLists) {
      Etensor finalTensorTemp = new Etensor();
      for (Etensor tensor : tensorList) {
        Etensor temp = tensor;
        switch (decompositionType) {
          case POLY_PHASE:
            temp = splitCoeffWithPolyPhaseLogic(tensor);
            break;
          case BIG_KERNEL:
            temp = splitCoeffWithBigKernelLogic(tensor);
            break;
          case NONE:
            temp = tensor;
            break;
          default:
            // An unlisted type leaves the piece unchanged, as NONE does.
            break;
        }
        finalTensorTemp = Etensor.cat(2, finalTensorTemp, temp, true);
      }
      finalTensor = Etensor.cat(2, finalTensor, finalTensorTemp, true);
    }

    // Dims 3 and 2 of the original, unpermuted coeff are passed as outChGr and groupSize.
    Etensor coeffEtensor = reshapeCoeffAndSetSimd(finalTensor, coeff.getMant().getDimSize(3), coeff.getMant().getDimSize(2));

    return new Tuple2<>(coeffEtensor, listOfEtensorListsAndPadd.second);
  }

  private Etensor reshapeCoeffAndSetSimd(Etensor coeff, int outChGr, int groupSize) {
    int coeffNBits = coeff.getMant().getNofBits();
    Etensor coeffEtensorSimd = null;
    List<Integer> newMantShape = coeff.getMant().getShape().getDimSizes();
    // For 8-bit coefficients the channel size is outChGr / groupSize by integer division; every
    // other width uses 32.
    int cSize = coeffNBits == 8 ? outChGr/groupSize : 32;
    // mSize folds dims 2 and 3 of the concatenated tensor. A 4-bit tensor with dims 2 and 3 of 256
    // and 1 gives cSize 32 and mSize 8; the element count is kept only when that product is a
    // multiple of cSize.
    int mSize = coeff.getMant().getDimSize(2)*coeff.getMant().getDimSize(3)/cSize;
    Tensor newMantTensor = coeff.getMant();
    Shape shape = Shape.of(new int[]{newMantShape.get(0), newMantShape.get(1), cSize, mSize});
    newMantTensor = Tensor.reshape(newMantTensor, new Shape(shape));
    // The exponent is reshaped to a single kernel position, so it must hold exactly cSize*mSize
    // values.
    shape =  Shape.of(new int[]{1, 1, cSize, mSize});
    Tensor newExpTensor = coeff.getExp();
    newExpTensor = Tensor.reshape(newExpTensor, new Shape(shape));
    coeff =  new Etensor(newMantTensor, newExpTensor );
    // 8-bit packs along dim 3 alone; narrower widths pack dim 2 by 32 and dim 3 by 8/bits, which
    // is 2 for 4-bit.
    if (coeffNBits == 8) {
     coeffEtensorSimd = Services.scalar2Simd(coeff, 3);
    } else {
      coeffEtensorSimd = Services.scalar2Simd(coeff, Arrays.asList(2, 3), Arrays.asList(32, 8 / coeffNBits));
    }
    return coeffEtensorSimd;
  }

  // because of the dimensions we expect the function to get a coeff in H,W,Cin,Cogr,gr form
  private Tuple2<List<List<Etensor>>, Integer> splitTensorByCo(Etensor tensor, int coeffOchGranularity) {
    // transpose
    int groupSize = tensor.getMant().getDimSize(3);

    // Swapping the last two dims gives H,W,Cin,gr,Cogr, so the merge at dim 2 puts the group dim
    // beside Cin and leaves Cogr, sized groupSize, as dim 3.
    Etensor permutedTensor = Etensor.permute(tensor, new ArrayList<>(Arrays.asList(0, 1, 2, 4, 3)));
    // to keep the dims size merge them to the cin dim
    Etensor unitedCinAndGroupTensor = Etensor.uniteDim(permutedTensor, 2);

    // get the needed padding of the last dimension of unitedCinAndGroupTensor according to granularity:
    int CinTotalDimIdx = 2;
    int CinTotalDimSizeAfterSplit = 8; //This is the expected dim size after split
    int divisor = coeffOchGranularity;
    // First padding target: the merged channel size rounded up to a multiple of
    // coeffOchGranularity.
    int padRequired = Services.getPadRequired(unitedCinAndGroupTensor.getMant().getDimSize(CinTotalDimIdx), divisor);
    // after padding according to coeffOchGranularity we need to check that the dim size of the tensor is small as expected after split
    int numOfGroups = tensor.getMant().getDimSize(4);
    int numOfBitsOchFactor = 8 / tensor.getMant().getNofBits();
    // Java evaluates this left to right as (((groupSize*numOfGroups + pad) * groupSize * 4) / 32)
    // % numOfBitsOchFactor. For 8-bit the factor is 1, so the granularity padding always stands;
    // for 4-bit with groupSize 8, 4 groups and no pad, 32 % 2 = 0 also keeps it.
    if ((groupSize * numOfGroups + padRequired) * groupSize * 4 / 32 % numOfBitsOchFactor != 0) {
      // Otherwise the padding is recomputed toward a multiple of 32 and replaces the granularity
      // result.
      padRequired = Services.getPadRequired(unitedCinAndGroupTensor.getMant().getDimSize(CinTotalDimIdx), 32);
    }
    Etensor paddedTensor = Etensor.padding(unitedCinAndGroupTensor, 2, 0, padRequired, 0, 0, true);
    // split according to Cin size after padding
    int numOfSplits = paddedTensor.getMant().getDimSize(CinTotalDimIdx) / CinTotalDimSizeAfterSplit;
    List<List<Etensor>> splitList = new ArrayList<>();
    int newOutchannelDim = 3;
    int newTotalInchannelDim = 2;
    // The padded channel dim is cut into numOfSplits pieces; each is meant to be
    // CinTotalDimSizeAfterSplit (8) wide.
    List<Etensor> tensorsList = Etensor.split(paddedTensor, newTotalInchannelDim, numOfSplits);
    for (Etensor currTensor : tensorsList) {
      // Splitting dim 3 into groupSize parts leaves pieces of shape [kh, kw, 8, 1], the shape the
      // polyphase slice lengths expect.
      List<Etensor> currList = Etensor.split(currTensor, newOutchannelDim, groupSize);
      splitList.add(currList);
    }
    // The padding returned is whichever of the two targets was applied.
    return new Tuple2<>(splitList, padRequired);
  }

  private Etensor splitCoeffWithBigKernelLogic(Etensor tensorToSplit) {
    Etensor paddedTensor = padKernel(tensorToSplit);

    // Start of BigKernel slice logic
    List<Etensor> tensorsSplitByW = Etensor.split(paddedTensor, 0, 2);

    // Halves of dim 0 are stacked along dim 2, then halves of dim 1 likewise. A padded 6x6x8x1
    // piece becomes 3x6x16x1 and then 3x3x32x1, holding four contiguous kernel quadrants.
    Etensor tempTensor = Etensor.cat(2, tensorsSplitByW, true);

    List<Etensor> tensorsSplitByH = Etensor.split(tempTensor, 1, 2);
    Etensor bigKernelSplitTensor = Etensor.cat(2, tensorsSplitByH, true);
    return bigKernelSplitTensor;
  }

  private Etensor splitCoeffWithPolyPhaseLogic(Etensor tensorToSplit) {
    Etensor paddedTensor = padKernel(tensorToSplit);

    int kh = paddedTensor.getMant().getDimSize(0);
    int kw = paddedTensor.getMant().getDimSize(1);
    int[] startIdx = {0,0,0,0};
    int[] inc = {2,2,1,1};
    // Each slice steps by 2 over kernel rows and columns and takes all 8 entries of dim 2 and the
    // single entry of dim 3, matching the pieces from splitTensorByCo.
    int[] length = {kh/2,kw/2,8,1};
    List<Pattern> slicepatterns = Pattern.getPatternList(startIdx, inc, length);
    Etensor slicedTensor1 = paddedTensor.getSlice(slicepatterns);

    // The offsets (0,0), (1,0), (0,1), (1,1) pick the four stride-2 phases; for a padded 6x6
    // kernel the first takes rows and columns 0, 2, 4 and the last 1, 3, 5.
    startIdx = new int[]{1,0,0,0};
    slicepatterns = Pattern.getPatternList(startIdx, inc, length);
    Etensor slicedTensor2 = paddedTensor.getSlice(slicepatterns);

    startIdx = new int[]{0,1,0,0};
    slicepatterns = Pattern.getPatternList(startIdx, inc, length);
    Etensor slicedTensor3 = paddedTensor.getSlice(slicepatterns);

    startIdx = new int[]{1,1,0,0};
    slicepatterns = Pattern.getPatternList(startIdx, inc, length);
    Etensor slicedTensor4 = paddedTensor.getSlice(slicepatterns);

    List<Etensor> slicedTensors = new ArrayList<Etensor>(){{add(slicedTensor1); add(slicedTensor2); add(slicedTensor3); add(slicedTensor4);}};
    // The phases are stacked along dim 2 in that order, giving kh/2 x kw/2 x 32 x 1.
    Etensor polyphaseTensor = Etensor.cat(2, slicedTensors, true);

    return polyphaseTensor;
  }

  private Etensor padKernel(Etensor unPaddedKernel) {
    // pad the kernel to even size for the 2x2 slicing
    int kh = unPaddedKernel.getMant().getShape().getDimSizes(0);
    int kw = unPaddedKernel.getMant().getShape().getDimSizes(1);
    // Dim 0 is padded by the first amount from CoeffGr.getKernelPadding and dim 1 by the second.
    Tuple2<Integer, Integer> paddingSize = CoeffGr.getKernelPadding(kh, kw);
    Etensor temp = Etensor.padding(unPaddedKernel, 0, 0, paddingSize.first, 0, 0, false);
    return Etensor.padding(temp, 1, 0, paddingSize.second, 0, 0, false);
  }

  @Override
  public boolean quarterNonLinearSupported() {
    return convqrqAdvisor.quarterNonLinearSupported();
  }

  @Override
  public int maxGroupChSupportedInActivation(int convRoutineOch)  {
    // Returns 0 whatever convRoutineOch is.
    return 0;
  }
}
