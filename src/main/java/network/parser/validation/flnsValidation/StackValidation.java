/*
 * Validates stack nodes, which join several equal inputs along a new axis. Inputs are looked up as
 * the base input name followed by 0, 1, ..., up to the nofInputs parameter. Each must match input
 * 0 in bit width and shape. The output must have one more axis than the inputs, and every input
 * axis must equal the output axis it maps to around dimIdx. exec does not run the inherited
 * checks.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.StackNames;

import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class StackValidation extends FlnValidation {
  public final static String inputName = StackNames.INSTANCE.getInputName();
  public final static String outputName = StackNames.INSTANCE.getOutputName();
  public final static String nofInputsName = "nofInputs";
  public final static String dimIdxName = "dimIdx";


  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {

    //inputs validation
    int firstInputNumOFBits = flnLogicInfo.getInput(inputName + "0").getNBits();
    List<Integer> firstInputShape = flnLogicInfo.getInput(inputName + "0").getShape();
    List<Integer> outputShape = flnLogicInfo.getOutput(outputName).getShape();

    // The input count comes from the nofInputs parameter, not from the size of the input map.
    for (int i = 0; i < flnLogicInfo.getParam(nofInputsName).getInt(); i++) {
      Validation.checkParamsEqual("numOfBitsInput0", firstInputNumOFBits, "numOfBitsInput" + i, flnLogicInfo.getInput(inputName + i).getNBits());
      Validation.checkParamsEqual("InputShape0", firstInputShape, "InputShape" + i, flnLogicInfo.getInput(inputName + i).getShape());
    }

    int nofInputShapeDim = firstInputShape.size();
    // Stacking [3,4] inputs must give a 3-axis output.
    Validation.checkParam("Output Shape dims number ", outputShape.size(), nofInputShapeDim + 1);
    int stackDimIdx = flnLogicInfo.getParam(dimIdxName).getInt();
    for (int i = 0; i < nofInputShapeDim; i++) {
      // Axes before dimIdx keep their index and later ones shift up by one; with dimIdx 1, input
      // [3,4] must match output axes 0 and 2, as in [3,N,4].
      int outDimidx = i < stackDimIdx ? i : i + 1;
      Validation.checkParamsEqual("having stackDimIdx = " + stackDimIdx + " size of input dim num " + i, firstInputShape.get(i), "size of out dim num " + outDimidx, outputShape.get(outDimidx));
    }

  }

  /**
   * Returns one entry per input in the input map: 1 when that input is unsigned and the output is
   * signed, otherwise 0.
   */
  private List<Integer> getUnsigned2SignedList(FlnInfoLogic flnLogicInfo) {
    List<Integer> unsigned2SignedList = new ArrayList<>();
    for (int i = 0; i < flnLogicInfo.getInputMap().size(); i++) {
      int unsigned2Signed = flnLogicInfo.getInput(inputName + i).getUnsigned() && !flnLogicInfo.getOutput(outputName).getUnsigned() ? 1 : 0;
      unsigned2SignedList.add(unsigned2Signed);
    }
    return unsigned2SignedList;
  }
}
