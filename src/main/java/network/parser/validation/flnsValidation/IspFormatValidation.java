/*
 * Checks that an ISP format input is 3-D with a single ML value, and it does not call the base
 * class exec.
 */
package network.parser.validation.flnsValidation;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

// Fln - Internal checks for validation of parameter values
public class IspFormatValidation extends FlnValidation {
    public static final String ifmapName = "input";
    public static final String ofmapName = "output";

    @Override
    public void exec(FlnInfoLogic flnLogicInfo,boolean checkInOutOverlap) {

        TensorDescFlp ifmapDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);

        Validation.checkNofDim      (ifmapName, ifmapDesc,3);
        Validation.checkMlSize      (ifmapName, ifmapDesc,1);
    }


}
