/*
 * Builds the physical description of a node that removes the simd layout; its output is described
 * by a one-dimensional form of the logic output. exec sets the logic node field, then fills the
 * inputs, outputs and params of a new node. setParams records three values: the input channel
 * count on its simd axis, the simd-axis size of the one-dimensional output, and the input's
 * physical simd index.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.DefaultInOutTensorsNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class TransformRemoveSimdL2P implements FlnLogic2Phy {

    public static final String inputName = DefaultInOutTensorsNames.INSTANCE.getInputName();
    public static final String outputName = DefaultInOutTensorsNames.INSTANCE.getOutputName();
    public static final String simdAxisLogicSizeName = "simdAxisLogicSize";
    public static final String nChannelBeforePadInName = "nChannelBeforePadIn";
    public static final String simdInPhyIdxName = "simdInPhyIdx";

    /**
     * Set by exec and read by every set method; it is protected so subclasses can reach the
     * current logic node.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        // The node type is fixed as TransformRemoveSimd rather than copied from flnLogicInfo.
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.TransformRemoveSimd, flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName, transformOfmap(flnInfoLogicPtr.getInput(inputName), flnInfoLogicPtr.getOutput(outputName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(inputName, transformIfmap(flnInfoLogicPtr.getInput(inputName)));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(inputName);
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(outputName);

        // The channel count before padding is the input's logic shape entry at its simd axis; the
        // cast expects that entry to be an Integer.
        int ochBeforePaddingIn = (Integer) ifmapDesc.getShape().get(ifmapDesc.getSimdAxis());
        flnInfoFxpPtr.setParam(nChannelBeforePadInName, ochBeforePaddingIn);

        // The simd-axis size is read from the one-dimensional output, the same form that
        // transformOfmap converts, so this param and the output descriptor describe the same
        // shape.
        TensorDescFlp outOneDimDesc = Services.getOneDimOutDesc(ofmapDesc);
        int simdAxisLogicSize = (Integer) outOneDimDesc.getShape().get(outOneDimDesc.getSimdAxis());
        flnInfoFxpPtr.setParam(simdAxisLogicSizeName, simdAxisLogicSize);

        int phySimdIdx = FlnInfoFxp.getPhySimdIndex(ifmapDesc);
        // This value is stored wrapped in a Param, unlike the plain ints above.
        flnInfoFxpPtr.setParam(simdInPhyIdxName, new Param(Integer.valueOf(phySimdIdx)));
    }

    private List<Integer> getPermutIndexes(final List<Integer> listIn, final List<Integer> listOut) {
        List<Integer> permutList = new ArrayList<>();
        for (int k = 0; k < listIn.size(); k++) {
            permutList.add(listIn.indexOf(listOut.get(k)));
        }
        return permutList;
    }

    protected Tuple2<EtensorDescriptor, Tensor> transformIfmap(final TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    protected EtensorDescriptor transformOfmap(final TensorDescFlp descFlpInput, final TensorDescFlp descFlpOutput) throws RuntimeException {
        // The output is converted from its one-dimensional form, and only the descriptor half of
        // the conversion is kept.
        TensorDescFlp tensorDescFlp = Services.getOneDimOutDesc(descFlpOutput);
        return FlnInfoFxp.transformDescUseSerInfo(tensorDescFlp).first;
    }
}
