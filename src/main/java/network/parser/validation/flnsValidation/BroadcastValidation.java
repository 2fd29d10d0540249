/*
 * Checks a broadcast block after the superclass checks. Its input may come from either a constant
 * or a live input, and it must match the output in bit width and quantization info.
 */
package network.parser.validation.flnsValidation;

import const_names.DefaultInOutTensorsNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class BroadcastValidation extends FlnValidation{
    public static final String ifmapName = DefaultInOutTensorsNames.INSTANCE.getInputName();
    public static final String ofmapName = DefaultInOutTensorsNames.INSTANCE.getOutputName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        TensorDescFlp inDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);
        TensorDescFlp outDesc = flnLogicInfo.getOutput(ofmapName);
        // input and output must share bit width and quantization info
        Validation.checkNbits(ifmapName, flnLogicInfo.getConstOrInputDesc(ifmapName), outDesc.getNBits());
        Validation.checkSameQinfo(ifmapName, inDesc, ofmapName, outDesc);
    }
}
