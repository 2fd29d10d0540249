/*
 * Converts a copy logic descriptor into a DSP descriptor with one input and one output and no
 * params. The input is stored as a constant or as a runtime input, chosen by the const flag on its
 * descriptor.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.CopyNames;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.enums.FlnType;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 * Copy layer logic descriptor to DSp descriptor
 * return descriptor with simd that comes from the SerCollector
 */
public class DCopyL2P implements FlnLogic2Phy {

    public static final String ifmapName = CopyNames.INSTANCE.getInputName(); 
    public static final String ofmapName = CopyNames.INSTANCE.getOutputName();

    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;

        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(FlnType.Copy, flnLogicInfo.getFlnId());

        setInput(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    /**
     * Set Inputs
     *
     * @param flnInfoFxp
     */
    private void setInput(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        // A non-constant source is transformed using serialization info and registered as an
        // input.
        if (!flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getConstFlag()) {
            flnInfoFxp.setInput(ifmapName, DFlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
        }
        else {
            // The constant path converts the constant tensor with a false flag and keeps only the
            // first element of the returned list.
            flnInfoFxp.setConst( ifmapName, (DConstInfo) DFlnInfoFxp.transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(ifmapName), false).get(0));
        }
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
}
