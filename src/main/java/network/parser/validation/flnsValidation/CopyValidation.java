/*
 * Validates a copy between an input, which may be a constant or a runtime tensor, and an output.
 * Both must share bit width, signedness, a single ML and the same quantization info. If neither
 * shape is all ones, the physical shapes are compared with their size-1 dims dropped. When these
 * differ, the copy is accepted only if some dimension pair matches in size and in the Calc
 * before-dim and after-dim products. Otherwise it is rejected as a different axis order.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.CopyNames;

import dsp.common.Calc;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.validation.FlnValidation;

import static dsp.common.tensorflp.TensorDescFlp.physicalTransform;
import static network.parser.general.Validation.checkBothSameSignedType;
import static network.parser.general.Validation.checkMlSize;
import static network.parser.general.Validation.checkNbits;
import static network.parser.general.Validation.checkSameQinfo;
import static network.parser.general.Validation.exception;

public class CopyValidation extends FlnValidation {

  public final static String ifmapName = CopyNames.INSTANCE.getInputName();
  public final static String ofmapName = CopyNames.INSTANCE.getOutputName();

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);

    TensorDescFlp inDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);
    TensorDescFlp outDesc = flnLogicInfo.getOutput(ofmapName);

    // Requires the input's bit width to equal the output's.
    checkNbits(ofmapName, inDesc, outDesc.getNBits());
    checkBothSameSignedType("input", inDesc, "output", outDesc);
    checkMlSize(ifmapName, inDesc, 1);
    checkMlSize(ofmapName, outDesc, 1);
    checkSameQinfo("input", inDesc, "oputput", outDesc);
    boolean valid = false;

    // A shape made only of ones has no layout to compare, so the copy is accepted here.
    if (Calc.isAllEqualTo(inDesc.getShape(), 1) || Calc.isAllEqualTo(outDesc.getShape(), 1)) {
      return;
    }

    List<Integer> inDescTrimOnes = getPhyTrimmedShape(inDesc);
    List<Integer> outDescTrimOnes = getPhyTrimmedShape(outDesc);

    if (outDescTrimOnes.equals(inDescTrimOnes)) {
      valid = true;
    }

    if (!inDescTrimOnes.equals(outDescTrimOnes)) {
      List<Integer> beforeProductIn = Calc.getProdectOfBeforeDimsPerDim(inDescTrimOnes);
      List<Integer> afterProductIn = Calc.getProdectOfAfterDimsPerDim(inDescTrimOnes);
      List<Integer> beforeProductOut = Calc.getProdectOfBeforeDimsPerDim(outDescTrimOnes);
      List<Integer> afterProductOut = Calc.getProdectOfAfterDimsPerDim(outDescTrimOnes);
      // Any one matching pair of dimensions is enough to set valid.
      for (int i = 0; i < beforeProductIn.size(); i++) {
        for (int j = 0; j < beforeProductOut.size(); j++) {
          if ((outDescTrimOnes.get(j).equals(inDescTrimOnes.get(i)) && beforeProductOut.get(j).equals(beforeProductIn.get(i)) && afterProductOut.get(j).equals(afterProductIn.get(i)))) {
            valid = true;
          }
        }
      }
      exception(valid, "input and output with different axisOrder");
    }
    if (!valid) exception(inDesc.getShape().get(inDesc.getSimdAxis()).equals(outDesc.getShape().get(outDesc.getSimdAxis())), "simd Axis is wrong");
  }

  /**
   * Drops every physical dim of size 1, so [1,4,1,8] becomes [4,8]. Because of this, shapes that
   * differ only by unit dims compare equal.
   */
  private static List<Integer> getPhyTrimmedShape(TensorDescFlp origDesc) {
    List<Integer> phyShape = physicalTransform(origDesc).getShape();
    List<Integer> trimmedShape = new ArrayList<>();
    for (Integer dimSize : phyShape) {
      if (dimSize > 1) {
        trimmedShape.add(dimSize);
      }
    }
    return trimmedShape;
  }
}
