/*
 * Works out where an FLN's extra static memory sits and copies that location into either kind of
 * physical FLN record. The constructor reads the named output tensor from the logic info, takes
 * its static address and size, and gets the extra address from Services.getExtraL2Address for the
 * given vector count. Both setMem overloads then write that same address and size into a
 * FlnInfoFxp or a DFlnInfoFxp, so the constructor's values are fixed for all later calls.
 */
package network.parser.logicToPhysical;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;

public class ExtraMemoryHandleL2P {
    private FlnInfoLogic flnInfoLogic;
    private String extraStaticmemName;
    private int staticSize;
    private int extraStaticAddr;

    public ExtraMemoryHandleL2P(FlnInfoLogic flnInfoLogic, String extraStaticmemName, int nofVectors) {
        this.flnInfoLogic = flnInfoLogic;
        this.extraStaticmemName = extraStaticmemName;
        TensorDescFlp extraStaticmemFlp = flnInfoLogic.getOutput(extraStaticmemName);
        int staticAddr = extraStaticmemFlp.getStaticAddr();
        staticSize = extraStaticmemFlp.getStaticSize();
        extraStaticAddr = Services.getExtraL2Address(staticAddr,staticSize,nofVectors);
    }

    public void setMem(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setExtraStaticAddr(extraStaticAddr);
        flnInfoFxpPtr.setExtraStaticSize(staticSize);
    }

    public void setMem(DFlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setExtraStaticAddr(extraStaticAddr);
        flnInfoFxpPtr.setExtraStaticSize(staticSize);
    }

    public int getStaticSize() {
        return staticSize;
    }

    public int getExtraStaticAddr() {
        return extraStaticAddr;
    }
}
