/*
 * Copies the dynamic address and size of an FLN's output named "scratch" into a FlnInfoFxp or a
 * DFlnInfoFxp. The logic info is stored at construction time, and the "scratch" lookup is repeated
 * on each setScratch call, so it reflects the logic info's state at the moment of the call.
 */
package network.parser.logicToPhysical;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;

public class ScratchHandleL2P {
    private FlnInfoLogic flnInfoLogic;

    public ScratchHandleL2P(FlnInfoLogic flnInfoLogic) {
        this.flnInfoLogic = flnInfoLogic;
    }

    public void setScratch(FlnInfoFxp flnInfoFxpPtr){
        final TensorDescFlp scratchFlp = flnInfoLogic.getOutput("scratch");
        flnInfoFxpPtr.setScratchAddr(scratchFlp.getDynamicAddr());
        flnInfoFxpPtr.setScratchSize(scratchFlp.getDynamicSize());
    }

    public void setScratch(DFlnInfoFxp flnInfoFxpPtr){
        final TensorDescFlp scratchFlp = flnInfoLogic.getOutput("scratch");
        flnInfoFxpPtr.setScratchAddr(scratchFlp.getDynamicAddr());
        flnInfoFxpPtr.setScratchSize(scratchFlp.getDynamicSize());
    }




}
