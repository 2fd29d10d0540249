/*
 * Answers the target-specific questions asked while lowering a quantized convolution followed by
 * an activation. Most answers are fixed flags or constants. Others derive routine parameters from
 * kernel size and channel counts, shape coefficient tensors into SIMD layout, and read sizes from
 * port shapes. Two methods have side effects: createActivationWithLut writes into the caller's
 * portMap, and addBiasToConv adds an edge to the supplied graph.
 */
package evsaTec.advisors.caracalTiger.flns.convQReluQ;

import evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface;

import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.ConvPsumSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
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
  /**
   * A constant answer; this target does not ask for the QReluQ to be split.
   */
  @Override
  public boolean splitQReluQ() {return false;}

  @Override
  public ReluCommonSb createActivationWithLut(ReluCommonSb origNode, SbData ifmap, int activationInExp, int activationOutExp, String nonLinear, SbData lut, int padding,
                                              Map<String, Tuple2<Node, String>> portMap, int convOutputExp, int ofmapSimd){
    // in case of single relu and lut, we create a qReluQSb instead of the current qReluQRes sub graph
    SbData deltaQInfo = (SbData) origNode.getPortData(QReluQResSb.deltaQInfoPort);
    // ofmapExp is not among the QReluQSb constructor arguments, so it is copied onto the new node
    // after construction.
    int ofmapExp = origNode.getParamData("ofmapExp").getInt();
    ReluCommonSb qReluQ = new QReluQSb(origNode.getTag(), deltaQInfo, ifmap, activationInExp, activationOutExp, nonLinear, lut, padding, convOutputExp, ofmapSimd);
    qReluQ.setOfmapExp(ofmapExp);
    // Only the deltaQInfo port is remapped here, from the original node's port name to the same
    // port on the new node; no other ports are added to portMap.
    portMap.put(QReluQResSb.deltaQInfoPort, new Tuple2<Node, String>(qReluQ, QReluQSb.deltaQInfoPort));

    return qReluQ;
  }

  @Override
  public ConvRoutineParams getUsedRoutine(int kh, int kw, int ichs32, int ochs8, int coeffSimd, int ifmapSimd, boolean unsignedMatrixMulConv) {
    ConvRoutineParams selectedConvRoutines;
    // Order matters. Multiples of 3 are tested first, so 6x6 gets the 3x3 routine and 4x6 falls
    // through to 2x2. kw==7 is tested before kh==5, so a 5x7 kernel gets the 1x7 routine.
    if (Math.floorMod(kh, 3) == 0 && Math.floorMod(kw, 3) == 0) {
      selectedConvRoutines = new ConvRoutineParams(3, 3, 1, 1);
    } else if (Math.floorMod(kh, 2) == 0 && Math.floorMod(kw, 2) == 0) {
      selectedConvRoutines = new ConvRoutineParams(2, 2, 1, 2);
    } else if (kh == 7) {
      selectedConvRoutines = new ConvRoutineParams(7, 1, 1, 1);
    } else if (kw == 7) {
      selectedConvRoutines = new ConvRoutineParams(1, 7, 1, 1);
    } else if (kh == 5) {
      selectedConvRoutines = new ConvRoutineParams(5, 1, 1, 1);
    } else if (kw == 5) {
      selectedConvRoutines = new ConvRoutineParams(1, 5, 1, 1);
    } else if ((kw == 1)&&(kh == 1)) {
      selectedConvRoutines = get1x1Routines(kh, kw, ichs32, ochs8, unsignedMatrixMulConv);
    } else {
      selectedConvRoutines = new ConvRoutineParams(1, 1, 4, 2);
    }
    return selectedConvRoutines;
  }

  /**
   * Takes the narrow-ich routine only for signed convs with at most 2 ich groups and ochs8 other
   * than 2. For example, ichs32=2, ochs8=1 gives (1,1,2,4), and ichs32=1 gives (1,1,1,4). ochs8=2,
   * ichs32=3, or an unsigned conv gives (1,1,4,2).
   */
  public ConvRoutineParams get1x1Routines(int kh, int kw, int ichs32, int ochs8, boolean unsignedMatrixMulConv) {
    ConvRoutineParams selectedConvRoutine;
    if ((ochs8 != 2) && (ichs32 <= 2) && (!unsignedMatrixMulConv)) {
      int routineIch = (ichs32 < 2) ? 1 : 2;
      selectedConvRoutine = new ConvRoutineParams(kh, kw, routineIch, 4);
    } else {
      selectedConvRoutine = new ConvRoutineParams(kh, kw, 4, 2);
    }

    return selectedConvRoutine;
  }

  @Override
  public ConvCommonTdb createConvPsumTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor psum, EtensorDescriptor ifmap, EtensorDescriptor ofmap, int numOfShifts, int backOffOptim, int dilationW) {
    // Every argument is passed through unchanged; the target-specific choice is the fixed bus
    // configuration.
    ConvCommonTdb tdbox = new ConvPsumTdb(tag, coeff, psum, ifmap, ofmap, numOfShifts, backOffOptim, dilationW, ConvPsumTdb.HwBusConfig.TIGER_BUS_CONFIG);
    return tdbox;
  }

  @Override
  public void setBiasCopyMemConstraintsIdx(ShapeBox node) {
    // The same fixed index is used for every node.
    node.setMemConstraintsIdx((4));
  }

  @Override
  public boolean lsbDecoding() {return false;}

  /**
   * Echoes the input, so compensation is added exactly when the ifmap is unsigned.
   */
  @Override
  public boolean addUnsignedIfmapBiasCompensation(boolean ifmapUnsign) {return ifmapUnsign;}

  @Override
  public boolean copyCoeff() {return false;}

  @Override
  public void addBiasToConv(int ichGrpIdx, int numOfGrps, ShapeBox curConv, PlaceHolderSb biasPh, NodeGraph sg) {
    // Only the first input-channel group gets the bias edge into its psum port, so the bias enters
    // the partial sum once across all groups.
    if (ichGrpIdx == 0) {
      sg.addEdge(biasPh, curConv, new EdgeInfo(PlaceHolderSb.outPort, ConvPsumSb.psumPort));
    }
  }

  @Override
  public int calculateOutCh(Map<String, SbData> inPortMap) {
    // inPortMap must hold a "psum" entry; a missing key yields null, and the next line then throws
    // NullPointerException.
    SbData psumShape = inPortMap.get("psum");
    // The output channel count is dim 3 times dim 0 of the psum mantissa shape; for example, dims
    // 0=2 and 3=32 give 64.
    int outputCh = psumShape.getMant().getDimSizes(3) * psumShape.getMant().getDimSizes(0);
    return outputCh;
  }

  @Override
  public boolean reluLutInUse(){
    return false;
  }

  @Override
  public int getNumOfCoeffOchGroups(ConvRoutineParams convRoutineParams, double coeffOchFactor) {
    // The double result is truncated toward zero; coeffOchFactor 2.0 (64 coefficient output
    // channels) halves ochs8*OCH_SIMD.
    return (int) (convRoutineParams.getOchs8()*ConvSb.OCH_SIMD/coeffOchFactor);
  }

  @Override
  public ConvCommonSb createLastConvForConvGroupBigKernel(String tag, ConvCommonSb origConv){
    // origConv is ignored; a fresh ConvSb carrying only the tag is returned.
    return new ConvSb(tag);
  }

  @Override
  public boolean dilationOptimizationCase(int kH, int kW) {
    // Only exact 3x3 and 2x2 kernels qualify, not the 6x6 or 4x4 kernels that getUsedRoutine also
    // maps onto those routines.
    if ((kH==3 && kW==3) || (kH == 2 && kW ==2)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public List<Integer> ifmapSupportedBitNum() {
    return Arrays.asList(8);
  }

  @Override
  /* OCH factor: the coefficient OCH count in units of 32 */
  public double coeffOchFactor(List<Integer> coeffShape) {
    // Uses floating-point division, so 96 gives 3.0 and 48 gives 1.5 rather than a truncated
    // count.
    return coeffShape.get(0)/32.0;
  }

  @Override
  public int coeffIchFactor(int ifmapSimdSize, int coeffSimdSize) {
    return 1;
  }

  @Override
  public int coeffIchAfterDecompression(int coeffIch, int simdSize) {
    return 1;
  }

  @Override
  public Etensor getCoeffEtensorSimd(Etensor etensor) {
    int numOfBits = etensor.getMant().getNofBits();
    // 8-bit coefficients are packed along dim 2 only. Narrower ones are packed along dims 2 and 3
    // with sizes 32 and 8/bits, so 4-bit coefficients put 2 values in each lane.
    Etensor coeffEtensorSimd = (numOfBits == 8) ?
        Services.scalar2Simd(etensor, 2) :
        Services.scalar2Simd(etensor, Arrays.asList(2, 3), Arrays.asList(32, 8/numOfBits));

    return coeffEtensorSimd;
  }

  @Override
  public int coeffSimdSize(int numOfBits) {
    // The same 32 used along dim 2 in getCoeffEtensorSimd, whatever the bit width.
    return 32;
  }

  @Override
  public int sdspProcessingNumOfBits(int coeffNumOfBits, int ifmapNumOfBits) {
    return 8;
  }

  @Override
  public int getKernelHSize(ShapeBox convCommonSb) {
    // Kernel height is dim 1 of the coeff port's mantissa shape and width is dim 2; the coeff port
    // must hold SbData.
    return ((SbData)convCommonSb.getPortData("coeff")).getMant().getDimSizes(1);
  }

  @Override
  public int getKernelWSize(ShapeBox convCommonSb) {
    return ((SbData)convCommonSb.getPortData("coeff")).getMant().getDimSizes(2);
  }

  @Override
  public int getNumOfSums(Shape shape) {
    // Equals the product of every dim but the last; for example, [2,4,8] gives 64/8 = 8 sums. A
    // last dim of 0 throws ArithmeticException.
    return shape.getTotalSize()/shape.getDimSizes(shape.getNumOfDim() - 1);
  }

  @Override
  public int getBackoffOpt(int prevBackOff, Shape shape, int ifmapNumOfBits, int coeffNBits, int convOfmapBits, int numOfSums) {
    return 0;
  }

  @Override
  public boolean coeffCopyDecompressionRequired(int ifmapSimdSize, int coeffSimdSize) {
    return false;
  }

  @Override
  public boolean copyLut() { return false; }

  @Override
  public boolean coeffDecompressionRequired(int ifmapNbits, int coeffNbits) {
    // True for any coefficient width below 8 bits, such as 4 or 2.
    return coeffNbits < 8;
  }

  @Override
  public boolean quarterNonLinearSupported() {
    return false;
  }

  @Override
  public int maxGroupChSupportedInActivation(int convRoutineOch) {
    // A fixed 4, whatever the routine's output channel count.
    return 4;
  }
}
