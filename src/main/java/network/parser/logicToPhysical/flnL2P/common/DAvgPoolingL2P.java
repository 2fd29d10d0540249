/*
 * Converts a logical average-pooling layer into its fixed-point form. exec2 permutes CHW tensors
 * to HWC using getOrderToChangeLayoutFromCHWToHWC, then fills inputs, outputs and parameters on a
 * new DFlnInfoFxp. setParams reads kernel, stride and top/left padding and places two reciprocal
 * lookup tables, one for width and one for height, in extra memory. It then derives an output
 * shift from the power-of-two exponents of the input, output and table scales. The fields hold
 * per-call state, so exec2 must set them before the helpers read them.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.AvgPoolNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwSupport;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

import services.lut.OneDivUIntLUT;
import services.lut.nlLut;

public class DAvgPoolingL2P implements FlnLogic2Phy, ChwSupport {
  public static final String ifmapName = AvgPoolNames.INSTANCE.getInputName();
  public static final String ofmapName = AvgPoolNames.INSTANCE.getOutputName();
  public static final String outShiftName = "outShift";
  public static final String lutWName = "lutW";
  public static final String lutHName = "lutH";
  protected FlnInfoLogic flnInfoLogicPtrOrig;
  protected FlnInfoLogic flnInfoLogicPtr;
  protected ExtraMemoryHandleL2P extraMemoryHandleL2P;

  @Override
  public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
    // The copy is taken before permuting so the field can point back at the unpermuted view once
    // the fill steps are done.
    flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
    flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(flnLogicInfo, this);
    DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
    // All three steps read flnInfoLogicPtr, which at this point holds the HWC-permuted view.
    setInputs(flnInfoFxpPtr);
    setOutputs(flnInfoFxpPtr);
    setParams(flnInfoFxpPtr);
    flnInfoLogicPtr = flnInfoLogicPtrOrig;

    return flnInfoFxpPtr;
  }

  protected void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
    flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
  }

  private void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
    transformIfmap(flnInfoLogicPtr.getConstOrInputDesc(ifmapName));
    flnInfoFxpPtr.setInputOrConst(ifmapName, flnInfoLogicPtr);
  }

  private void setParams(DFlnInfoFxp flnInfoFxpPtr) {
    flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());

    int kernelH = flnInfoLogicPtr.getParam("kernelH").getInt();
    int kernelW = flnInfoLogicPtr.getParam("kernelW").getInt();
    int strideH = flnInfoLogicPtr.getParam("strideH").getInt();
    int strideW = flnInfoLogicPtr.getParam("strideW").getInt();
    int beforePadH = flnInfoLogicPtr.getParam("zpHTop").getInt();
    int beforePadW = flnInfoLogicPtr.getParam("zpWLeft").getInt();

    // A rank-4 input has a leading batch axis (B,H,W,C after permuting), so H and W move up one
    // index; rank 3 is H,W,C.
    boolean isBatchMode = flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getShape().size() == 4;
    int hDim = isBatchMode ? 1 : 0;
    int wDim = isBatchMode ? 2 : 1;
    int ifmapSizeH = flnInfoLogicPtr.getConstOrInputDesc(AvgPoolNames.INSTANCE.getInputName()).getPhysicalShape().get(hDim);
    int ifmapSizeW = flnInfoLogicPtr.getConstOrInputDesc(AvgPoolNames.INSTANCE.getInputName()).getPhysicalShape().get(wDim);
    int ofmapSizeH = flnInfoLogicPtr.getOutput(AvgPoolNames.INSTANCE.getOutputName()).getPhysicalShape().get(hDim);
    int ofmapSizeW = flnInfoLogicPtr.getOutput(AvgPoolNames.INSTANCE.getOutputName()).getPhysicalShape().get(wDim);

    int noLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
    // The extra memory is sized for two tables of noLutVectors each, one for W and one for H.
    extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, noLutVectors * 2);
    extraMemoryHandleL2P.setMem(flnInfoFxpPtr);

    // Returns the max norm factor of accumulator
    double nfWInML = calculateNormFactorInML(kernelW);
    double nfHInML = calculateNormFactorInML(kernelH);

    // Returns the max norm factor of output
    double nfWOutML = calculateNormFactorOutML(ifmapSizeW, ofmapSizeW, kernelW, strideW, beforePadW);
    double nfHOutML = calculateNormFactorOutML(ifmapSizeH, ofmapSizeH, kernelH, strideH, beforePadH);

    // Create nl types
    nlLut lutW = new OneDivUIntLUT(nfWInML, nfWOutML);
    nlLut lutH = new OneDivUIntLUT(nfHInML, nfHOutML);

    // Set Luts
    flnInfoFxpPtr.setConst(lutWName,
        Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lutW, flnInfoFxpPtr.getExtraStaticAddr()));
    // The H table starts noLutVectors * 32 past the address where the W table begins.
    flnInfoFxpPtr.setConst(lutHName,
        Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lutH, noLutVectors * 32 + flnInfoFxpPtr.getExtraStaticAddr().intValue()));

    int ifmapExp = (int) Calc.log2((Double) flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getMl().get(0));
    int ofmapExp = (int) Calc.log2((Double) flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0));
    int nfWExp = (int) Calc.log2(nfWOutML);
    int nfHExp = (int) Calc.log2(nfHOutML);

    // Scales are powers of two, so exponents add, e.g. a 3x3 kernel contributes ceil(log2 9) = 4.
    int outShift = (int) Math.ceil(Calc.log2(kernelH * kernelW)) + ifmapExp + nfWExp + nfHExp - ofmapExp;
    flnInfoFxpPtr.setParam(outShiftName, outShift);
  }

  private DTensorDesc transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
    return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
  }

  private DTensorDesc transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
    return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
  }

  private double calculateNormFactorInML(int kernel) {
    // Rounds the kernel up to a power of two, e.g. 3 -> 4 and 4 -> 4.
    return Math.pow(2.0, Math.ceil(Calc.log2(kernel)));
  }

  private double calculateNormFactorOutML(int ifmapSize, int ofmapSize, int kernel, int stride, int beforePad) {
    // If ofmapSize is 0 the loop never runs and the result is 2^MIN_VALUE, which is 0.0.
    int maxExp = Integer.MIN_VALUE;
    for (int i = 0; i < ofmapSize; i++) {
      // The window runs in padded coordinates and is clipped to the real input [beforePad,
      // ifmapSize + beforePad), so nf counts only real elements. Example: ifmap 4, kernel 3,
      // stride 1, pad 1 gives nf = 2, 3, 3, 2.
      int start = Math.max(i * stride, beforePad);
      int end = Math.min(kernel + i * stride, ifmapSize + beforePad);
      int nf = end - start;
      assert nf > 0 : "Error: norm factor should be positive integer number!";
      assert kernel >= nf : "Error: norm factor should be no grater than kernel!";
      double oneDivNF = 1.0 / nf;
      // For that example, 1/2 and 1/3 both give exp = -1, so the result is 0.5. The largest
      // exponent comes from the smallest window.
      int exp = (int) Math.ceil(Calc.log2(oneDivNF));
      maxExp = Math.max(exp, maxExp);
    }
    return Math.pow(2.0, maxExp);
  }

  @Override
  public List<Integer> getOrderToChangeLayoutFromCHWToHWC(String tensorName, TensorDescFlp tensorDesc) {
    // Each list entry names the source axis for that output position, so (1,2,0) maps C,H,W to
    // H,W,C.
    if (tensorDesc.getTensorLayout().equals(TensorLayout.C_H_W)) {
      if (tensorName.equals(ifmapName) || tensorName.equals(ofmapName)) {
        return List.of(1, 2, 0);
      }
    } else if (tensorDesc.getTensorLayout().equals(TensorLayout.B_C_H_W)) {
      if (tensorName.equals(ifmapName) || tensorName.equals(ofmapName)) {
        return List.of(0, 2, 3, 1);
      }
    }
    // Other tensors and layouts get the order from Calc.getSequencedList for their rank.
    return Calc.getSequencedList(tensorDesc.getShape().size());
  }
}
