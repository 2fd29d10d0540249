/*
 * Converts a logic output node into a pass-through physical node. Input and output descriptors are
 * both derived from the same one-dimensional form of the logic input, and the real-action flag is
 * cleared.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.OutputNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class OutputL2P implements FlnLogic2Phy {
    public static final String  ifmapName = OutputNames.INSTANCE.getInputName();
    public static final String  ofmapName = OutputNames.INSTANCE.getOutputName();
    private FlnInfoLogic flnInfoLogicPtr;

//    ************************************************************************
//    ***                           Public functions                       ***
//    ************************************************************************
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        // The type is fixed to Output, whatever type the logic node reports.
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Output, flnLogicInfo.getFlnId());
        setAll(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }


    public void setAll(FlnInfoFxp flnInfoFxpPtr){
        Tuple2<EtensorDescriptor, Tensor> tupleIfmap = transformIfmap();
        flnInfoFxpPtr.setInput(ifmapName, tupleIfmap);
        // transformOfmap recomputes transformIfmap and keeps its descriptor half, so the output
        // descriptor is built the same way as the input descriptor.
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap());
        flnInfoFxpPtr.setRealActionFlag(false);
    }

//    ************************************************************************
//    ***                           Private functions                      ***
//    ************************************************************************
    private Tuple2<EtensorDescriptor,Tensor> transformIfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(ifmapName);
        // The logic input is passed through getOneDimOutDesc before the serial-info transform; the
        // output reads the input descriptor too, not the logic output.
        TensorDescFlp oneDimDescFlp = Services.getOneDimOutDesc(descFlp);
        return FlnInfoFxp.transformDescUseSerInfo(oneDimDescFlp);
    }

    private EtensorDescriptor transformOfmap()throws RuntimeException {
        return transformIfmap().first;
    }

}
