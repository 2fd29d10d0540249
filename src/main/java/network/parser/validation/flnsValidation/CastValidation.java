/*
 * Checks a cast block, starting with layout agreement between input and output. If the block's
 * first layer is CLIP, it then applies a bit-width rule; otherwise it bounds the two threshold
 * parameters. Both thresholds are bounded using the input's largest ml value.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.CastNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class CastValidation extends FlnValidation{

    public static final String ifmapName = CastNames.INSTANCE.getInputName();
    public static final String ofmapName = CastNames.INSTANCE.getOutputName();
    public static final String castThHighName = "castThHighName";
    public static final String castThLowName = "castThLowName";

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        TensorDescFlp ifmapDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
        // Ml value
        boolean vectorMl  = ifmapDesc.getMl().size() > 1;
        if(vectorMl && (ofmapDesc.getMl().size() > 1)){
            Validation.exception(ifmapDesc.getMl().equals(ofmapDesc.getMl()), "Cast Not Support Vector ML with different values");
        }
        Validation.exception(ifmapDesc.getAxisList().equals(ofmapDesc.getAxisList()), "axisOrder of input and output must be equal");
        Validation.exception(ifmapDesc.getSimdAxis() == ofmapDesc.getSimdAxis(), "simdAxis of input and output must be equal");
        //--Qinfo validation--
        double maxMl = ifmapDesc.getMaxMl();
        double upperBound = maxMl;
        // For signed input with maxMl 4, the range is -4 to 4. For unsigned input it is 0 to 4.
        double lowerBound = ifmapDesc.getUnsigned() ? 0 : -1.0 * maxMl;
        List<String> layerTypes = flnLogicInfo.getLayersOfFln();
        // An empty layer list falls through to the threshold checks.
        if(!layerTypes.isEmpty() && "CLIP".equals(layerTypes.get(0))){
            Validation.exception(ifmapDesc.getNBits() == ofmapDesc.getNBits(), "Clip input and output bits must be equal");
        }
        else {
            // The low threshold must lie between lowerBound and 0. For example, it must be -4 to 0
            // for signed input with maxMl 4, or exactly 0 when the input is unsigned.
            Validation.exception(lowerBound <= (flnLogicInfo.getParam(castThLowName).getDouble()) && (flnLogicInfo.getParam("castThLowName").getDouble()) <= 0,
                    "Low Threshold: " + flnLogicInfo.getParam(castThLowName).getDouble() + " should not be below the Lower Bound: " + lowerBound + " or above the upper bound 0");
            // The high threshold must lie between 0 and upperBound, with upperBound equal to
            // maxMl.
            Validation.exception((upperBound >= (flnLogicInfo.getParam(castThHighName).getDouble()) && (flnLogicInfo.getParam("castThHighName").getDouble()) >= 0),
                    "High Threshold: " + flnLogicInfo.getParam(castThHighName).getDouble() + " should not be bellow lower bound 0 or above the Upper Bound: " + upperBound);
        }
    }
}
