/*
 * Converts a logical TopK node into its fixed-point form by converting the input and output
 * descriptors with transformDescUseSerInfo and copying only the kSize parameter, as an int. exec2
 * stores the logical node in a field before the private setters run, and each setter reads that
 * field.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.TopKNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.FlnLogic2Phy;

public class DTopKL2P implements FlnLogic2Phy {
    public static final String ifmapName = TopKNames.INSTANCE.getInputName();
    public static final String ofmapName = TopKNames.INSTANCE.getOutputName();
    public static final String kSizeName = "kSize";

    /**
     * Set by exec2 and read by all three setters.
     */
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

    private void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName, transformIOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    private void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName, transformIOfmap(flnInfoLogicPtr.getInput(ifmapName)));
    }

    private void setParams(DFlnInfoFxp flnInfoFxpPtr) {
        // Only kSize is carried over; other logical parameters are not copied to the fixed-point
        // node.
        int kSize = flnInfoLogicPtr.getParam(kSizeName).getInt();
        flnInfoFxpPtr.setParam(kSizeName, kSize);
    }

    /**
     * Shared by input and output so that both descriptors go through the same conversion.
     */
    private DTensorDesc transformIOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }
}
