/*
 * Converts a logical copy node to fixed point: exec stores the logic info, then setInput maps the
 * input either as a transformed input descriptor or, when it is flagged constant, as const data,
 * and setOutput stores the transformed output descriptor.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.CopyNames;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.FlnType;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class CopyL2P implements FlnLogic2Phy {
    public static final String ifmapName = CopyNames.INSTANCE.getInputName();
    public static final String ofmapName = CopyNames.INSTANCE.getOutputName();
    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Copy, flnLogicInfo.getFlnId());
        setInput(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    private void setInput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        if (!flnInfoLogicPtr.getConstOrInputDesc(ifmapName).getConstFlag()) {
            // A non-const input stores the whole result of transformDescUseSerInfo, unlike the
            // output, which keeps only its first element.
            flnInfoFxp.setInput(ifmapName, FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
        } else {
            flnInfoFxp.setConst(ifmapName, FlnInfoFxp.transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(ifmapName), false));
        }
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        // transformDescUseSerInfo returns a pair, and only its first element, cast to
        // EtensorDescriptor, becomes the output.
        flnInfoFxp.setOutput(ofmapName, (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)).first);
    }
}
