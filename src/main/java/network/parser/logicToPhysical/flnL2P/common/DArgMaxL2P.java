/*
 * Converts a logical argmax node through exec2 into a DFlnInfoFxp with the node's own type and id,
 * setting the input or const, the transformed output and the parameters in that order. exec2 must
 * store flnInfoLogicPtr first, because every setter reads it.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ArgmaxNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.FlnLogic2Phy;

public class DArgMaxL2P implements FlnLogic2Phy {
    public static final String ifmapName = ArgmaxNames.INSTANCE.getInputName();
    public static final String ofmapName = ArgmaxNames.INSTANCE.getOutputName();
    public static final String axisName = ArgmaxNames.INSTANCE.getAxisName();
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
        // The output descriptor is produced by DFlnInfoFxp.transformDescUseSerInfo through
        // transformOfmap.
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInputOrConst(ifmapName, flnInfoLogicPtr);
    }

    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {
        // All logical parameters are copied first, and then the axis entry is overwritten with its
        // physical value.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // The logical axis is mapped to its physical index from the input or const descriptor,
        // since the physical dimension order can differ from the logical one.
        int phyAxis = DFlnInfoFxp.logicIdxToPhyIdx(flnInfoLogicPtr.getConstOrInputDesc(ifmapName), flnInfoLogicPtr.getParam(axisName).getInt());
        flnInfoFxpPtr.setParam(axisName, phyAxis);
    }

    private DTensorDesc transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private DTensorDesc transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }
}
