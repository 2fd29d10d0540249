/*
 * Validates slice nodes, whose source may be a constant or a regular input. The source and output
 * must share bit width and signedness, and no output axis may be larger than the matching input
 * axis. Multi-axis slices must keep the whole SIMD axis. 1-D slices limit the stride to 4095.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.SliceNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class SliceValidation extends FlnValidation {

    public final static String ifmapName = SliceNames.INSTANCE.getInputName();
    public final static String ofmapName = SliceNames.INSTANCE.getOutputName();

    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);

        // getConstOrInputDesc lets the sliced tensor come from a constant as well as from a graph
        // input.
        TensorDescFlp inDesc = flnLogicInfo.getConstOrInputDesc(ifmapName);
        TensorDescFlp outDesc = flnLogicInfo.getOutput(ofmapName);

        // The source is checked against the output's width but reported under the output's name.
        Validation.checkNbits(ofmapName, inDesc, outDesc.getNBits());

        List<Integer> sliceOffset = flnLogicInfo.getParam("sliceOffset").getIntList();
        List<Integer> sliceInc = flnLogicInfo.getParam("sliceInc").getIntList();
        List<Integer> sliceLength = flnLogicInfo.getParam("sliceLength").getIntList();
        int simdIdxInFlp = inDesc.getSimdAxis();

        // The loop reads the output shape at each input axis index, so the output needs at least
        // as many axes as the input.
        for (int idx = 0; idx < inDesc.getShape().size(); idx++) {
            if (outDesc.getShape().get(idx) > inDesc.getShape().get(idx)) {
                Validation.exception(false, "ilegal slice - outShape is larger than inShape");
            }
        }

        if (inDesc.getShape().size() > 1) {
            // On the SIMD axis the slice must start at 0 and cover the full input length; an input
            // [4,64] with SIMD axis 1 needs offset 0 and length 64 there.
            Validation.checkParam("sliceOffsetSimdIdx", sliceOffset.get(simdIdxInFlp), 0);
            Validation.checkParam("sliceLengthSimdIdx", sliceLength.get(simdIdxInFlp), inDesc.getShape().get(simdIdxInFlp));
        }
        if (inDesc.getShape().size() == 1) {
            // Only the first stride entry is bounded, since a 1-D slice has just one axis.
            Validation.checkParamsSmallerEqual("stride", sliceInc.get(0), "4095", 4095);
        }

        Validation.checkBothSameSignedType("input", inDesc, "output", outDesc);

    }
}
