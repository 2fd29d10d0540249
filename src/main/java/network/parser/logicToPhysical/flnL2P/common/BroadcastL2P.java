/*
 * Converts a broadcast layer into its physical form. The input is stored as either an input or a
 * constant, and the output descriptor comes from the serialized-info transform. setParams then
 * derives the broadcast flags and padding by comparing shapes. setParams reads the physical
 * descriptors already placed on the result, so it must run after setInput and setOutput, the order
 * exec uses.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.DefaultInOutTensorsNames;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class BroadcastL2P implements FlnLogic2Phy {

    public static final String ifmapName = DefaultInOutTensorsNames.INSTANCE.getInputName();
    public static final String ofmapName = DefaultInOutTensorsNames.INSTANCE.getOutputName();
    public static final String reshapeList = "reshapeList";
    public static final String fullBroadcastModeName = "fullBroadcastMode";
    public static final String unsignedModeName = "unsignedMode";
    public static final String paddingInLastSimdName = "paddingInLastSimd";
    public static final String simdIndexName = "simdIndex";
    public static final String nonBroadcastName = "nonBroadcast";

    private FlnInfoLogic flnInfoLogicPtr;

    public BroadcastL2P() {
    }

    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;

        FlnInfoFxp flnInfoFxp = new FlnInfoFxp(FlnType.Broadcast, flnLogicInfo.getFlnId());
        setInput(flnInfoFxp);
        setOutput(flnInfoFxp);
        setParams(flnInfoFxp);
        return flnInfoFxp;
    }

    private void setInput(FlnInfoFxp flnInfoFxp) {
        flnInfoFxp.setInputOrConst(ifmapName, flnInfoLogicPtr);
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        flnInfoFxp.setOutput(ofmapName,
                FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)).first);
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp inDesc = flnInfoLogicPtr.getConstOrInputDesc(ifmapName);
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(ofmapName);

        List<Integer> reshapeL = new ArrayList<>();

        List<Integer> inShape = flnInfoFxpPtr.getInputOrConst(ifmapName).getMant().getShape().getDimSizes();
        List<Integer> outShape = flnInfoFxpPtr.getOutput(ofmapName).getMant().getShape().getDimSizes();

        // TODO: check that in each dim_i - inputSize_i = 1 or outputSize_i (should include SER info)
        for (int i = 0; i < outShape.size(); i++) {
            // Marks a dimension with 1 when the physical input and output sizes differ and with 0
            // otherwise; equals compares the Integer values rather than references. For example,
            // input [1,8,4] and output [3,8,4] give [1,0,0], which becomes [0,1,0,0] after the
            // SIMD entry is prepended. The input shape needs at least as many dimensions as the
            // output shape.
            reshapeL.add(inShape.get(i).equals(outShape.get(i)) ? 0 : 1);
        }

        reshapeL.add(0, 0); // added for simd dim (will never be broadcasted )
        flnInfoFxpPtr.setParam(BroadcastL2P.reshapeList, reshapeL);
        flnInfoFxpPtr.setParam(BroadcastL2P.simdIndexName, flnInfoFxpPtr.getInputOrConst(ifmapName).getMant().getSimdIdx());
        flnInfoFxpPtr.setParam(BroadcastL2P.unsignedModeName, flnInfoFxpPtr.getInputOrConst(ifmapName).getMant().getUnsigned().booleanValue());

        int nofBits = outDesc.getNBits();
        int logicDimSizeOfSimd = outDesc.getShape().get(outDesc.getSimdAxis());
        // The lane count is 256 divided by the output element width, e.g. 32 lanes for 8-bit data.
        // The padding is computed on the logical size of the SIMD axis.
        int paddingInLastSimd = Services.getPadRequired(logicDimSizeOfSimd, 256 / nofBits);
        flnInfoFxpPtr.setParam(BroadcastL2P.paddingInLastSimdName, paddingInLastSimd);

        flnInfoFxpPtr.setParam(BroadcastL2P.fullBroadcastModeName, getFullBroadcastFlag());

        // nonBroadcast defaults to false and becomes true only when the logical input and output
        // shapes are equal.
        flnInfoFxpPtr.setParam(BroadcastL2P.nonBroadcastName, false);
        if (inDesc.getShape().equals(outDesc.getShape())) {
            flnInfoFxpPtr.setParam(BroadcastL2P.nonBroadcastName, true);
        }
    }

    /**
     * Compares only the logical sizes at the input's SIMD axis. For example, an input size of 1
     * there against an output size of 16 returns true.
     */
    private boolean getFullBroadcastFlag() {
        List<Integer> inShape = flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getShape();
        List<Integer> outShape = flnInfoLogicPtr.getOutput(ofmapName).getShape();

        int simdAxis = flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getSimdAxis();

        // full broadcast mode: the SIMD dimension itself is broadcast
        return !inShape.get(simdAxis).equals(outShape.get(simdAxis));
    }

}
