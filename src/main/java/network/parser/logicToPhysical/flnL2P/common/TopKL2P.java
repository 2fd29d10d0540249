/*
 * Converts a logic top-k node into a physical one. exec stores the logic info, converts input and
 * output with transformDescUseSerInfo, then copies kSize and records the logical size of the
 * input's simd axis. The input keeps the descriptor-and-tensor pair; the output keeps only the
 * descriptor.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.TopKNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

// TODO : check that the correct input chunks are being processed
public class TopKL2P implements FlnLogic2Phy {

    public static final String ifmapName = TopKNames.INSTANCE.getInputName();
    public static final String ofmapName =  TopKNames.INSTANCE.getOutputName();
    public static final String kSizeName = "kSize";
    /**
     * Assigned by exec; the public setters read it and need that assignment first.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // kSize is passed through unchanged as an int.
        int kSize = flnInfoLogicPtr.getParam(kSizeName).getInt();
        flnInfoFxpPtr.setParam(kSizeName, kSize);
        //The simd axis in a logic level
        int inLogicSimdSize = flnInfoLogicPtr.getInput(ifmapName).getShape().get(flnInfoLogicPtr.getInput(ifmapName).getSimdAxis());
        flnInfoFxpPtr.setParam("simdInLogicSize", inLogicSimdSize);
    }

    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private EtensorDescriptor transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        // Only the descriptor (first) of the conversion result is kept.
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }
}
