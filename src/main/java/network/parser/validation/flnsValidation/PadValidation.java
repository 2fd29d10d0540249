/*
 * Validates padding nodes by comparing the input and output tensors and the per-axis pad lists.
 * The output must have the input's bit width and pass the general tensor-manipulation check.
 * prePadAfter and postPadAfter must each hold one entry per input axis. For tensors with more than
 * one axis, nothing may be padded along the SIMD axis.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.PadNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class PadValidation extends FlnValidation {

  public final static String ifmapName = PadNames.INSTANCE.getInputName();
  public final static String ofmapName = PadNames.INSTANCE.getOutputName();

  @Override
  public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
    super.exec(flnLogicInfo, checkInOutOverlap);

    TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
    TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
    // The output width is checked against whatever width the input has, not a fixed value.
    Validation.checkNbits(ofmapName, ofmapDesc, ifmapDesc.getNBits());

    List<Integer> beforePad = flnLogicInfo.getParam("prePadAfter").getIntList();
    List<Integer> afterPad = flnLogicInfo.getParam("postPadAfter").getIntList();

    Validation.checkGeneralTensorManipulation(ifmapDesc, ofmapDesc);

    // A 3-axis input needs exactly 3 entries in each pad list.
    Validation.exception(beforePad.size() == ifmapDesc.getShape().size(), "prePad list size should be equal to shape size");
    Validation.exception(afterPad.size() == ifmapDesc.getShape().size(), "postPad list size should be equal to shape size");

    // A 1-D tensor is exempt, so its single axis may be padded even though it is the SIMD axis.
    if (ifmapDesc.getShape().size() > 1) {
      // Entries are indexed by the input's SIMD axis; if that axis is 2, element 2 of both lists
      // must be 0.
      Validation.checkParam("padBefore in simdAxis", flnLogicInfo.getParam("prePadAfter").getIntList().get(ifmapDesc.getSimdAxis()), 0);
      Validation.checkParam("padAfter in simdAxis", flnLogicInfo.getParam("postPadAfter").getIntList().get(ifmapDesc.getSimdAxis()), 0);
    }
  }
}
