/*
 * Converts a resize function's logic info to fixed point while working on a copy permuted from CHW
 * to HWC. exec2 keeps the caller's info in flnInfoLogicPtrOrig and points flnInfoLogicPtr at the
 * permuted copy while scratch, inputs, outputs and params are set, then points it back before
 * returning. The axis order for each tensor comes from this class's ChwSupport implementation,
 * getOrderToChangeLayoutFromCHWToHWC. The params copy the logic param map and add the input height
 * and width plus the nearest-mode flag.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ResizeNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwSupport;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

public class DResizeBilinearL2P implements FlnLogic2Phy, ChwSupport {
    public static final String inputName = ResizeNames.INSTANCE.getInputName();
    public static final String outputName = ResizeNames.INSTANCE.getOutputName();
    public static final String halfPixelCenter = "halfPixelCenter";
    public static final String mode8Bit = "mode8Bit";
    public static final String expInName = "expIn";
    public static final String expOutName = "expOut";
    public static final String originalH = "originalH";
    public static final String originalW = "originalW";
    public static final String modeNearest = "modeNearest";
    public static final int NEW_H_W_MAX_SIZE = 1000;
    protected FlnInfoLogic flnInfoLogicPtr;
    protected FlnInfoLogic flnInfoLogicPtrOrig;
    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtrOrig = flnLogicInfo;
        // permuteCHWtoHWC receives a new FlnInfoLogic built from the caller's, with this object
        // supplying the per-tensor axis order.
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo),this); // permute back to hwc

        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        // Scratch is set only when there is more than one output, and it must happen here, while
        // flnInfoLogicPtr still refers to the permuted info.
        if (flnLogicInfo.getOutputMap().entrySet().size()>1) {
            scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
            setScratch(flnInfoFxpPtr);
        }
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        // After this, any call to setInputs, setOutputs or setParams outside exec2 reads the
        // unpermuted info.
        flnInfoLogicPtr = flnInfoLogicPtrOrig;

        return flnInfoFxpPtr;
    }

    public void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName,transformOfmap(flnInfoLogicPtr.getOutput(outputName)));
    }

    public void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(inputName,transformIfmap(flnInfoLogicPtr.getInput(inputName)));
    }

    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // A rank-4 input is treated as batched. In HWC order, H and W sit at positions 1 and 2 for
        // B,H,W,C and at 0 and 1 for H,W,C, so shape [1,32,48,3] gives originalH 32 and originalW
        // 48.
        boolean isBatchMode = flnInfoLogicPtr.getInput(inputName).getShape().size()==4;
        flnInfoFxpPtr.setParam(originalH,new Param((Integer)flnInfoLogicPtr.getInput(inputName).getShape().get(isBatchMode ?1:0)));
        flnInfoFxpPtr.setParam(originalW,new Param((Integer)flnInfoLogicPtr.getInput(inputName).getShape().get(isBatchMode ?2:1)));
        // getBoolean is called on the modeNearest param without a null check, so that param must
        // exist in the logic info. The result replaces the copied entry with a new boolean Param.
        flnInfoFxpPtr.setParam(modeNearest, new Param(flnInfoLogicPtr.getParam(modeNearest).getBoolean()));
    }

    public void setScratch(DFlnInfoFxp flnInfoFxpPtr) {
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

    private DTensorDesc transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    private DTensorDesc transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return  DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    @Override
    public List<Integer> getOrderToChangeLayoutFromCHWToHWC(String tensorName,TensorDescFlp tensorDesc) {
        if (tensorDesc.getTensorLayout().equals(TensorLayout.C_H_W)) {
            if (tensorName.equals(inputName) || tensorName.equals(outputName)) {
                return List.of(1,2,0);
            }
        } else if (tensorDesc.getTensorLayout().equals(TensorLayout.B_C_H_W)) {
            if (tensorName.equals(inputName) || tensorName.equals(outputName)) {
                return List.of(0,2,3,1);
            }
        }
        return Calc.getSequencedList(tensorDesc.getShape().size());
    }
}
