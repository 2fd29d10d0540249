/*
 * Converts an argmax layer's logical description into a fixed-point one. exec stores the logical
 * info in a field, then sets the input, the output and the parameters in that order, because
 * setParams reads the input and output descriptors that the first two steps stored. Both maps go
 * through the transform that uses serialization info; the output keeps only the descriptor.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ArgmaxNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class ArgMaxL2P implements FlnLogic2Phy {
    final public static String ifmapName = ArgmaxNames.INSTANCE.getInputName();
    final public static String ofmapName = ArgmaxNames.INSTANCE.getOutputName();
    final public static String axisName = ArgmaxNames.INSTANCE.getAxisName();
    final public static String numToAddWhenMovingFrom8bTo16b="numToAddWhenMovingFrom8bTo16b";
    /**
     * Set by exec and read by every set method, so those methods need exec to have run first.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo){

        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }


    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr)
    {
        // Maps the logical axis parameter to its index in the physical layout of the input.
        int phyAxis = FlnInfoFxp.logicIdxToPhyIdx(flnInfoLogicPtr.getInput(ifmapName), flnInfoLogicPtr.getParam(axisName).getInt());
        EtensorDescriptor inDescFxp = flnInfoFxpPtr.getInput(ifmapName);
        EtensorDescriptor outDescFxp = flnInfoFxpPtr.getOutput(ofmapName);
        int simdInIdx = inDescFxp.getMant().getSimdIdx();
        int simdOutIdx = outDescFxp.getMant().getSimdIdx();
        int logicSimdIdxSize=flnInfoLogicPtr.getInput(ifmapName).getShape().get(flnInfoLogicPtr.getInput(ifmapName).getSimdAxis());
        // Twice the number of 32-wide blocks minus the number of 16-wide blocks of the logical
        // SIMD size: for 40 it gives 2*2-3 = 1, and for 32 it gives 2*1-2 = 0.
        int numToAddWhenMovingFrom8bTo16b=(int)(2.*Math.ceil(logicSimdIdxSize/32.)-Math.ceil(logicSimdIdxSize/16.));
        int outputSimdSize = outDescFxp.getMant().getDimSize(simdOutIdx);
        // Same value as logicSimdIdxSize, published separately under its own key.
        int inLogicSimdSize = flnInfoLogicPtr.getInput(ifmapName).getShape().get(flnInfoLogicPtr.getInput(ifmapName).getSimdAxis());

        flnInfoFxpPtr.setParam(axisName, phyAxis);
        flnInfoFxpPtr.setParam("simdInIdx", simdInIdx);
        flnInfoFxpPtr.setParam("simdOutPhySize", outputSimdSize);
        flnInfoFxpPtr.setParam("simdInLogicSize", inLogicSimdSize);
        // Uses a literal key whose text matches the constant declared on the class.
        flnInfoFxpPtr.setParam("numToAddWhenMovingFrom8bTo16b", numToAddWhenMovingFrom8bTo16b);
    }

    private Tuple2<EtensorDescriptor,Tensor> transformIfmap(final TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private EtensorDescriptor transformOfmap(final TensorDescFlp descFlp) throws RuntimeException {
                return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }


}
