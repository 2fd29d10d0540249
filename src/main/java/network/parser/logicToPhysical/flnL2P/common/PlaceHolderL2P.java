/*
 * Turns a logical placeholder node into a physical FlnInfoFxp whose input and output descriptors
 * both come from the node's output tensor. setAll records how many elements fill the last SIMD
 * group and which dimension is post-padded first. When neither needs handling, it marks the node
 * as doing no real work, and execTuple can switch it back on for standalone use.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.PlaceHolderNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class PlaceHolderL2P  implements FlnLogic2Phy {

    public static final String ifmapName = PlaceHolderNames.INSTANCE.getInputName();
    public static final String ofmapName = PlaceHolderNames.INSTANCE.getOutputName();
    public static final String postPadDimName = "postPadDim";
    public static final String postPadSizeName = "postPadSize";
    public static final String nofElementsInLastSimdName = "nofElementsInSimd";
    public static final String simdAxisName = "simdAxis";
    public static final String standAloneModeName = "standAloneMode";

    private FlnInfoLogic flnInfoLogicPtr;


    /**
     * The flag is written false first so the parameter always exists. Standalone mode then sets it
     * true and turns the real-action flag back on, even if setAll cleared it.
     */
    public Tuple2<FlnInfoFxp, DFlnInfoFxp>  execTuple(FlnInfoLogic flnLogicInfo, boolean standAloneMode) {
        FlnInfoFxp flnInfoFxp = exec(flnLogicInfo);
        flnInfoFxp.setParam(standAloneModeName, false);
        if (standAloneMode) {
            flnInfoFxp.setRealActionFlag(true);
            flnInfoFxp.setParam(standAloneModeName, true);
        }
        return new Tuple2<>(flnInfoFxp, exec2(flnLogicInfo));
    }

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        this.flnInfoLogicPtr = flnLogicInfo;

        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Placeholder, flnLogicInfo.getFlnId());
        setAll(flnInfoFxpPtr);

        return flnInfoFxpPtr;

    }

    public void setAll(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(PlaceHolderNames.INSTANCE.getOutputName());
        Tuple2<EtensorDescriptor, Tensor> tupleIfmap = transformIfmap();
        flnInfoFxpPtr.setInput(ifmapName, tupleIfmap);
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap());
        List<Integer> postPad = outDesc.getPostPad();
        TensorDescFlp ifmapDesc = outDesc;
        int inBits = ifmapDesc.getNBits();
        int simdIdx = ifmapDesc.getSimdAxis();
        int simdIdxPhy = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, simdIdx);
        // SIMD lanes are 256 bits over the element width, so 16 lanes for 16-bit data; a logical
        // SIMD-axis size of 40 then leaves 8 elements in the last group, and 32 leaves 0.
        int simdSize = 256 / inBits;
        int logicDimSizeSimd = (int) ifmapDesc.getShape().get(simdIdx);
        int nofElementsInLastSimd = Math.floorMod(logicDimSizeSimd, simdSize);
        flnInfoFxpPtr.setParam(nofElementsInLastSimdName, nofElementsInLastSimd);
        // Only the first dimension with non-zero post padding is recorded; with none, the
        // dimension stays -1 and the size 0.
        int padDim = findElementIdxNot0(postPad);
        int padDimPhy = -1;
        int padSize = 0;
        if (padDim >= 0) {
            padSize = postPad.get(padDim);
            padDimPhy = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, padDim);
        }
        flnInfoFxpPtr.setParam(postPadDimName, padDimPhy);
        flnInfoFxpPtr.setParam(postPadSizeName, padSize);
        flnInfoFxpPtr.setParam(simdAxisName, simdIdxPhy);
        // With no post pad and only full SIMD groups, the node is marked as not acting.
        if (padDim < 0 && nofElementsInLastSimd == 0)
            flnInfoFxpPtr.setRealActionFlag(false);
    }


    /**
     * Transform ifmap
     */
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(PlaceHolderNames.INSTANCE.getOutputName());
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    /**
     * Transform ofmap
     */
    private EtensorDescriptor transformOfmap() throws RuntimeException {
        return transformIfmap().first;
    }

    /**
     * Returns the index of the first non-zero entry, or -1 for an empty or all-zero list.
     */
    private int findElementIdxNot0(List<Integer> elements) {
        for (int idx = 0 ; idx < elements.size(); idx++) {
            int curEl = elements.get(idx);
            if (curEl != 0)
                return idx;
        }
        return -1;
    }
}
