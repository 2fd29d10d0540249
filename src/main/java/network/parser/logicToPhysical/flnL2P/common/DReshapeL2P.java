/*
 * Builds a fixed-point Reshape description from the logic info. exec2 stores the logic info and
 * creates a ScratchHandleL2P over it, then sets input, output, params and scratch in that order.
 * Both tensor descriptors go through DFlnInfoFxp.transformDescUseSerInfo. The params record the
 * input's size along its SIMD axis and the product of the output axis sizes other than the SIMD
 * one. The function type is fixed to FlnType.Reshape rather than taken from the logic info.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ReshapeNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

public class DReshapeL2P implements FlnLogic2Phy {

    public static final String ifmapName = ReshapeNames.INSTANCE.getInputName();
    public static final String ofmapName = ReshapeNames.INSTANCE.getOutputName();
    public static final String nChannelBeforePadInName = "nChannelBeforePadIn";
    public static final String sizeOflLastDimOutName = "sizeOflLastDimOut";

    private FlnInfoLogic flnInfoLogicPtr;
    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(FlnType.Reshape, flnLogicInfo.getFlnId());
        setInput(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        setScratch(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setScratch(DFlnInfoFxp flnInfoFxpPtr) {
	    scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

	private void setInput(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
		flnInfoFxp.setInput(ifmapName,  DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
	}

	private void setOutput(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
		flnInfoFxp.setOutput(ofmapName, DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
        int simdIdx = ifmapDesc.getSimdAxis();
        // The shape is indexed by the SIMD axis value itself, giving the channel count of the
        // input before padding.
        int ochBeforePaddingIn = (int)ifmapDesc.getShape().get(simdIdx);
        flnInfoFxpPtr.setParam(nChannelBeforePadInName, ochBeforePaddingIn);
        int sizeOflLastDimOut = 1;
        int lastDimIdx = ofmapDesc.getShape().size() - 1;
        // Each logical axis is located in the axis list, and that position is both compared with
        // the SIMD axis and used to index the shape. For example, shape [4,5,8] with axis list
        // [0,1,2] and SIMD axis 2 gives 4*5 = 20.
        for (int idx = lastDimIdx;idx>=0;idx--) { // product of the sizes of all axes of the output
            int axisListIdxof = ofmapDesc.getAxisList().indexOf(idx);
            if (ofmapDesc.getSimdAxis() != axisListIdxof)  // except the simd axis
                sizeOflLastDimOut *= (int)ofmapDesc.getShape().get(axisListIdxof);
        }
        flnInfoFxpPtr.setParam(sizeOflLastDimOutName, sizeOflLastDimOut);
        int phySimdIdx = DFlnInfoFxp.getPhySimdIndex(ofmapDesc) + 1;
        int simdSize = (int)ofmapDesc.getShape().get(ofmapDesc.getSimdAxis());
    }

}
