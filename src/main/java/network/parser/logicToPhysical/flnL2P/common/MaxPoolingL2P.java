/*
 * Converts a logic max pooling node into a physical fixed-point node. exec first permutes CHW or
 * BCHW tensors to channel-last via ChwToHwcflnLogicConvert, which asks
 * getOrderToChangeLayoutFromCHWToHWC for each tensor's axis order. It then builds input and output
 * descriptors from the serialization info and copies the logic params unchanged. While these
 * setters run, flnInfoLogicPtr points at the permuted info. Afterwards it is reset to the copy
 * taken before permuting.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.MaxPoolingNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwSupport;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

public class MaxPoolingL2P implements FlnLogic2Phy, ChwSupport {
    public static final String inputName = MaxPoolingNames.INSTANCE.getInputName();
    public static final String outputName = MaxPoolingNames.INSTANCE.getOutputName();

    protected FlnInfoLogic flnInfoLogicPtr;
    protected FlnInfoLogic flnInfoLogicPtrOrig;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // Copied before permuting so the field can be restored at the end of exec.
        flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(flnLogicInfo, this);
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(),
                flnLogicInfo.getFlnId());
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        // Restores the unpermuted logic info so the field does not keep the HWC view after exec
        // returns.
        flnInfoLogicPtr = flnInfoLogicPtrOrig;
        return flnInfoFxpPtr;
    }

    /**
     * Create ofmap descriptor
     */
    private void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName, transformOfmap(flnInfoLogicPtr.getOutput(outputName)));
    }

    private void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(inputName, transformIfmap(flnInfoLogicPtr.getInput(inputName)));
    }

    /** Copies the logic parameters as they are **/
    private void setParams(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
    }

    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp)
            throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private EtensorDescriptor transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    /**
     * Only the node's input and output are reordered, and only for C_H_W or B_C_H_W layouts.
     */
    @Override
    public List<Integer> getOrderToChangeLayoutFromCHWToHWC(String tensorName,
                                                            TensorDescFlp tensorDesc) {
        // C_H_W -> H_W_C order = [1, 2, 0]
        // B_C_H_W -> B_H_W_C order = [0, 2, 3, 1]
        if (tensorDesc.getTensorLayout().equals(TensorLayout.C_H_W)) {
            if (tensorName.equals(inputName) || tensorName.equals(outputName))
                return List.of(1, 2, 0);
        } else if (tensorDesc.getTensorLayout().equals(TensorLayout.B_C_H_W)) {
            if (tensorName.equals(inputName) || tensorName.equals(outputName))
                return List.of(0, 2, 3, 1);
        }
        // Any other tensor or layout gets the order from Calc.getSequencedList for the tensor's
        // rank.
        return Calc.getSequencedList(tensorDesc.getShape().size());
    }
}
