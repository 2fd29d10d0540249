/*
 * Converts a logic-level pad node into a physical fixed-point node description. exec stores the
 * logic node in a field, then fills the inputs, outputs and params of a new FlnInfoFxp in that
 * order. setParams reads back the physical input that setInputs wrote, so it must run after it.
 * Pad differences between ofmap and ifmap are split in two: positive pads are applied as added
 * zeros, and negative pads become slice offsets and lengths over the input.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.TransformPadNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.math.Services;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 * Padding is done on out fmap. Hence, the padding operation needs the out tensor size.
 * The input sizes are needed when the pad subtracts data (instead of adding data).
 */
public class TransformPadL2P implements FlnLogic2Phy {

    public static final String inputName = TransformPadNames.INSTANCE.getInputName();
    public static final String outputName = TransformPadNames.INSTANCE.getOutputName();

    /**
     * Logic node of the current exec call; the set methods read it, so they only work after exec
     * has assigned it.
     */
    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        // The output keeps only the descriptor from the conversion, while the input keeps both the
        // descriptor and its tensor.
        flnInfoFxpPtr.setOutput(outputName, transformOfmap(flnInfoLogicPtr.getOutput(TransformPadNames.INSTANCE.getOutputName())));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(inputName, transformIfmap(flnInfoLogicPtr.getInput(TransformPadNames.INSTANCE.getInputName())));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(TransformPadNames.INSTANCE.getInputName());
        EtensorDescriptor ifmapPhy = flnInfoFxpPtr.getInput(inputName);

        // Apply logic ifmap to physical ifmap
        List<Integer> prePadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(ifmapDesc, flnInfoLogicPtr.getParam("prePadIfmap").getIntList());
        List<Integer> postPadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(ifmapDesc, flnInfoLogicPtr.getParam("postPadIfmap").getIntList());

        // Apply logic ofmap to physical ifmap, so ifmapList and ofmapList contains data with same axis order
        List<Integer> prePadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(ifmapDesc, flnInfoLogicPtr.getParam("prePadOfmap").getIntList());
        List<Integer> postPadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(ifmapDesc, flnInfoLogicPtr.getParam("postPadOfmap").getIntList());

        // Calculate pad differences between ifmap and ofmap
        List<Integer> prePad = Calc.vecSubtract(new ArrayList<>(prePadOfmap), new ArrayList<>(prePadIfmap));
        // A zero is prepended so that index 0 lines up with the simd slot added to the slice lists
        // below; that slot is never padded or sliced.
        prePad.add(0, 0);
        List<Integer> postPad = Calc.vecSubtract(new ArrayList<>(postPadOfmap), new ArrayList<>(postPadIfmap));
        postPad.add(0, 0);

        // Actually add zeros (for more pads) or slice (for less pads)
        List<Integer> sliceOffset = new ArrayList<>(Collections.nCopies(ifmapPhy.getMant().getShape().getNumOfDim() + 1, 0));
        List<Integer> sliceInc = new ArrayList<>(Collections.nCopies(ifmapPhy.getMant().getShape().getNumOfDim() + 1, 1));
        List<Integer> sliceLength = new ArrayList<>(ifmapPhy.getMant().getShape().getDimSizes());
        // The length of the simd slot is the input's simd lane count.
        sliceLength.add(0, flnInfoFxpPtr.getInput(inputName).getMant().getSimd());

        // Shift the simd index by one for the simd dimension prepended above
        int simdIdx = Services.getPhySimdIndex(flnInfoLogicPtr.getInput(TransformPadNames.INSTANCE.getInputName()));
        flnInfoFxpPtr.setParam("simdInIdx", simdIdx + 1);

        for (int i = 0; i < prePad.size(); i++) {
            // A negative pre-pad becomes a start offset: with a pre-pad of -2 and a length of 10,
            // slicing starts at 2 and the length drops to 8. The pad is then cleared so no zeros
            // are added.
            if (prePad.get(i) < 0) { // slice ifmap (remove data)
                sliceOffset.set(i, -prePad.get(i));
                sliceLength.set(i, sliceLength.get(i) + prePad.get(i));
                prePad.set(i, 0);
            }
            // A negative post-pad only trims the tail. If both pads are negative on one axis, the
            // length is cut by both: a length of 10 with -2 and -1 gives 7, starting at 2.
            if (postPad.get(i) < 0) {
                sliceLength.set(i, sliceLength.get(i) + postPad.get(i));
                postPad.set(i, 0);
            }
        }
        // After the loop every pad is zero or positive and gives the zeros to add after slicing.
        flnInfoFxpPtr.setParam("prePadAfter", new Param(prePad));
        flnInfoFxpPtr.setParam("postPadAfter", new Param(postPad));
        flnInfoFxpPtr.setParam("sliceOffset", sliceOffset);
        flnInfoFxpPtr.setParam("sliceInc", sliceInc);
        flnInfoFxpPtr.setParam("sliceLength", sliceLength);
    }

    protected Tuple2<EtensorDescriptor, Tensor> transformIfmap(final TensorDescFlp descFlp) throws RuntimeException {
        // Returns both the physical descriptor and the tensor built from the logic descriptor's
        // serialization info.
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    protected EtensorDescriptor transformOfmap(final TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

}
