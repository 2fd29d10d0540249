package network.parser.logicToPhysical.flnL2P.common.services.tools;

import dsp.common.tensorflp.TensorDescFlp;

import java.util.List;

/**
 * This interface used in order to pass output array composed from new indexes
 * of C dimension in H,W dimensions (loops order) for each data tensor - inputs, constants and outputs,
 * i.e. this method allows to use correct storing of HWC describing it to core.
 */
public interface ChwSupport {

/**
 * Returns the C-dimension index order for one named CHW or BCHW tensor; the list is passed
 * directly to the layout change.
 */
List<Integer> getOrderToChangeLayoutFromCHWToHWC(String inputName, TensorDescFlp desc);
}
