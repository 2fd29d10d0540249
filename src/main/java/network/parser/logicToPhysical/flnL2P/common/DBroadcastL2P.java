package network.parser.logicToPhysical.flnL2P.common;

import const_names.DefaultInOutTensorsNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.enums.FlnType;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 *
 * broadcast_layer logic descriptor to HCDK descriptor ..
 * This class return descriptor with simd that comes from the SerCollector
 */
public class DBroadcastL2P implements FlnLogic2Phy {

    public static final String ifmapName = DefaultInOutTensorsNames.INSTANCE.getInputName();
    public static final String ofmapName = DefaultInOutTensorsNames.INSTANCE.getOutputName();
    public static final String reshapeList = "reshapeList";

    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;

        DFlnInfoFxp flnInfoFxp = new DFlnInfoFxp(FlnType.Broadcast, flnLogicInfo.getFlnId());

        setInput(flnInfoFxp);       //Set inputs
        setOutput(flnInfoFxp);      //Set outputs
        setParams(flnInfoFxp);      //Set params

        return flnInfoFxp;
    }

    /**
     * Set Inputs
     *
     * @param flnInfoFxp
     */
    private void setInput(DFlnInfoFxp flnInfoFxp) {
        flnInfoFxp.setInputOrConst(ifmapName, flnInfoLogicPtr);
    }

    /**
     * Set Outputs
     *
     * @param flnInfoFxp
     */
    private void setOutput(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        flnInfoFxp.setOutput(ofmapName,
                DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    /**
     * broadcast algorithm check the axis that are not on the same shape and replace it with 1
     *
     * @param flnInfoFxpPtr
     */
    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {

        List<Integer> reshapeL = new ArrayList<>();
        List<Integer> inShape = flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getShape();
        // The output shape is read from the physical descriptor, so setOutput must run before
        // setParams.
        List<Integer> outShape = flnInfoFxpPtr.getOutput(ofmapName).getShape();

        // There is one flag per output dim: 0 where input and output sizes match, 1 where they
        // differ. For example, in [1,3] and out [4,3] give [1,0]. The input shape needs at least
        // as many dims as the output.
        for (int i = 0; i < outShape.size(); i++) {
            reshapeL.add(Objects.equals(inShape.get(i), outShape.get(i)) ? 0 : 1);
        }

        flnInfoFxpPtr.setParam(reshapeList, reshapeL);
    }

}
