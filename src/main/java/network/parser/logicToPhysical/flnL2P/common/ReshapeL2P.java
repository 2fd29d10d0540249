/*
 * Converts a logic Reshape node into fixed-point form. exec stores the logic node, builds a
 * scratch handler from it, then fills the input, output, parameters and scratch in that order. The
 * parameters describe the SIMD axis on both sides. For the input they give the channel count at
 * the SIMD axis and the physical SIMD index. For the output they give the product of the non-SIMD
 * dimensions, the physical SIMD index plus one and the logical SIMD axis size.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ReshapeNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

public class ReshapeL2P implements FlnLogic2Phy {

    //FLN input
    public static final String ifmapName = ReshapeNames.INSTANCE.getInputName();

    //FLN output
    public static final String ofmapName = ReshapeNames.INSTANCE.getOutputName();

    public static final String nChannelBeforePadInName = "nChannelBeforePadIn";
    public static final String sizeOflLastDimOutName = "sizeOflLastDimOut";
    public static final String outSimdIdxName = "outSimdIdx";
    public static final String simdAxisLogicSizeName = "simdAxisLogicSize";
    public static final String inSimdIdxName = "inSimdIdx";

    private FlnInfoLogic flnInfoLogicPtr;
    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        this.flnInfoLogicPtr = flnLogicInfo;
        this.scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);

        // The type is fixed to Reshape rather than copied from the logic node.
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Reshape, flnLogicInfo.getFlnId());

        setInput(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        setScratch(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setScratch(FlnInfoFxp flnInfoFxpPtr) {
        this.scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

    private void setInput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        flnInfoFxp.setInput(ifmapName, FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        flnInfoFxp.setOutput(ofmapName, FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)).first);
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);

        int simdIdx = ifmapDesc.getSimdAxis();
        // Logical size of the input's SIMD axis, taken from its shape.
        int ochBeforePaddingIn = ifmapDesc.getShape().get(simdIdx);
        flnInfoFxpPtr.setParam(nChannelBeforePadInName, ochBeforePaddingIn);

        flnInfoFxpPtr.setParam(inSimdIdxName, FlnInfoFxp.getPhySimdIndex(ifmapDesc));

        int sizeOflLastDimOut = 1;
        int lastDimIdx = ofmapDesc.getShape().size() - 1;

        // Visits every output axis, not only the last, so the result is the product of all
        // dimensions except the SIMD one; e.g. shape [4, 8, 16] with axis list [0, 1, 2] and SIMD
        // axis 2 gives 32. Each idx must appear in the axis list, since indexOf returns -1
        // otherwise.
        for(int idx = lastDimIdx ; idx >= 0 ; idx -- ){

            int axisListIdxof = ofmapDesc.getAxisList().indexOf(idx);

            if (ofmapDesc.getSimdAxis() != axisListIdxof){
                sizeOflLastDimOut = sizeOflLastDimOut * ofmapDesc.getShape().get(axisListIdxof);
            }
        }

        flnInfoFxpPtr.setParam(sizeOflLastDimOutName, sizeOflLastDimOut);

        // Unlike inSimdIdx, the output index is stored one higher than getPhySimdIndex returns.
        int phySimdIdx = FlnInfoFxp.getPhySimdIndex(ofmapDesc) + 1;
        flnInfoFxpPtr.setParam(outSimdIdxName, new Param(phySimdIdx));
        int simdAxisLogicSize = ofmapDesc.getShape().get(ofmapDesc.getSimdAxis());
        flnInfoFxpPtr.setParam(simdAxisLogicSizeName, simdAxisLogicSize);
    }

}
