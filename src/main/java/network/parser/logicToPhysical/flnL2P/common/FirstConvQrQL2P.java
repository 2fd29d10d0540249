/*
 * Converts a logical first-convolution node to fixed point on top of ConvQrQL2P. exec keeps three
 * views of the node: an untouched copy, a CHW-to-HWC permuted copy held in flnInfoLogicPtr, and a
 * version with coeff and bias mls updated that is derived from the permuted one. The setters read
 * these views, so exec builds them all first and restores flnInfoLogicPtr to the untouched copy at
 * the end. Extra static memory is sized for deltaQ info plus a LUT. Stride, kernel and padding are
 * expressed through poly-phase parameters, and a scratch buffer is added only when SIMD runs along
 * W.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.FirstConvNames;
import const_names.flns.RegConvNames;

import dsp.common.Calc;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.conv.BiasReg;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffOpt;
import network.parser.logicToPhysical.flnL2P.common.services.conv.DeltaQInfoReg;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

import services.conv.OptConvParams;

public class FirstConvQrQL2P extends ConvQrQL2P implements FlnLogic2Phy {

    /**
     * Parameter keys written by setStrideKernelParams and setParams.
     */
    public static final String stridePPHName ="stridePPH";
    public static final String stridePPWName ="stridePPW";
    public static final String strideSliceHName ="strideSliceH";
    public static final String strideSliceWName ="strideSliceW";
    public static final String origKHName = "origKH";
    public static final String origKWName = "origKW";
    public static final String wZpNoGarbage="wZpNoGarbage";
    public static final String hZpNoGarbage="hZpNoGarbage";


    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo)  {
        // Saved so that flnInfoLogicPtr can be put back to the unpermuted node once the conversion
        // finishes.
        flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo), this);
        // Built from the permuted node, so its coeff, bias and output descriptors are already in
        // HWC order.
        flnInfoLogicPtrPow2MlChanged =updateCoeffAndBiasMls(flnInfoLogicPtr);
        // The four explicit zero-padding parameters are forced to 0 on the permuted node.
        flnInfoLogicPtr.setParam("zpHTop", 0);
        flnInfoLogicPtr.setParam("zpHLow", 0);
        flnInfoLogicPtr.setParam("zpWLeft", 0);
        flnInfoLogicPtr.setParam("zpWRight", 0);
        // Output exponent is the rounded-up log2 of the conv output ml; for example, ml 5 gives
        // ceil(2.32) = 3 and ml 0.3 gives ceil(-1.74) = -1.
        convOutputExp = (int) Math.ceil(Calc.log2(
                flnInfoLogicPtrPow2MlChanged.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble()));
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnInfoLogicPtrPow2MlChanged.getFlnType(),
                flnInfoLogicPtrPow2MlChanged.getFlnId());
        int extraMemForDeltaQInfo = getDeltaQInfoSize();
        int extraMemForLut = getLutSize();
        // The deltaQ part is also passed to setNonLinearParams, which needs to know how much of
        // the region it takes.
        int extraMemSize = extraMemForDeltaQInfo+extraMemForLut;
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName,extraMemSize);
        // Must run before setInputs, which reads getExtraStaticAddr() to place the coefficients
        // and the deltaQ info.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        setStrideKernelParams(flnInfoFxpPtr);
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        // The scratch handler is built and attached only in this case; otherwise no scratch is
        // set.
        if(isSimdOnWChannel(flnInfoFxpPtr)){
            scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtrPow2MlChanged);
            setScratch(flnInfoFxpPtr);
        }
        setNonLinearParams(flnInfoFxpPtr, extraMemForDeltaQInfo);
        setPadding(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        // Restores the unpermuted node so that later use of this object does not see the HWC copy.
        flnInfoLogicPtr = flnInfoLogicPtrOrig;
        return  flnInfoFxpPtr ;
    }

    //------------------------------------------------------------------------------------
    //--------------------------------- setInputs() override-----------------------------------------
    //------------------------------------------------------------------------------------
    @Override
    protected void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        TensorFlp biasFlp = flnInfoLogicPtrPow2MlChanged.getConst(biasName);
        // Integer division by the output bit width; for example, 8-bit output gives 32 output
        // channels per group and 16-bit gives 16.
        int coeffOchGranularity = 256/flnInfoLogicPtr.getOutput(ofmapName).getNBits();
        CoeffOpt coeff = new CoeffOpt(flnInfoLogicPtrPow2MlChanged.getConst(coeffName),
                biasFlp,
                flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                flnInfoLogicPtrPow2MlChanged.getParam("strideH").getInt(),
                flnInfoLogicPtrPow2MlChanged.getParam("strideW").getInt(),
                flnInfoFxpPtr.getExtraStaticAddr(), convOutputExp, coeffOchGranularity);
        // Uses the coefficient tensor produced by CoeffOpt, so it must follow that construction;
        // the coeff descriptor comes from the permuted node, while the bias comes from the
        // ml-updated node.
        DeltaQInfoReg deltaQInfo = new DeltaQInfoReg(flnInfoLogicPtr.getConst(coeffName).getDesc(),
                flnInfoLogicPtrPow2MlChanged.getConst(biasName).getDesc(), coeff.coeff.getEtensor(),
                flnInfoFxpPtr.getExtraStaticAddr(), convOutputExp);
        // Takes the partial-sum backoff option from convMLs, the same value exported as
        // backOffOptim below.
        BiasReg biasReg = new BiasReg(flnInfoLogicPtrPow2MlChanged.getConst(coeffName),
                flnInfoLogicPtrPow2MlChanged.getConst(biasName),
                flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                convMLs.getPsumBackoffOpt(), flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName));
        flnInfoFxpPtr.setConst(biasName, biasReg.getBiasConstInfo());
        flnInfoFxpPtr.setParam("coeffMlPowOf2", convMLs.isAllMlsPow2());
        flnInfoFxpPtr.setParam("backOffOptim", convMLs.getPsumBackoffOpt());
        flnInfoFxpPtr.setConst(coeffName, coeff.coeff);
        flnInfoFxpPtr.setConst("deltaQInfo", deltaQInfo.getDeltaQInfoConstInfo());
        // Input and residual are taken from the permuted node, not the ml-updated one.
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
        flnInfoFxpPtr.setInput(resName,
                transformResidual(flnInfoLogicPtr));
    }


    /**
     * Splits the original stride into poly-phase counts and per-phase slice strides, using kernel
     * height and width from coeff shape indices 0 and 1.
     */
    protected void setStrideKernelParams(FlnInfoFxp flnInfoFxpPtr ){
        int origSH = flnInfoLogicPtr.getParam(FirstConvNames.INSTANCE.getStrideH()).getInt();
        int origSW = flnInfoLogicPtr.getParam(FirstConvNames.INSTANCE.getStrideW()).getInt();
        int origKH = (int) flnInfoLogicPtr.getConst(FirstConvNames.INSTANCE.getCoeffName()).getShape().get(0);
        int origKW = (int) flnInfoLogicPtr.getConst(FirstConvNames.INSTANCE.getCoeffName()).getShape().get(1);
        flnInfoFxpPtr.setParam(origKHName, origKH);
        flnInfoFxpPtr.setParam(origKWName, origKW);
        int coeffNbits = flnInfoLogicPtr.getConst(coeffName).getNBits();
        OptConvParams optConvParams = new OptConvParams(origKH,origKW, origSH,origSW,coeffNbits);
        flnInfoFxpPtr.setParam(stridePPHName,optConvParams.getNofPhasesH());
        flnInfoFxpPtr.setParam(stridePPWName,optConvParams.getNofPhasesW());
        // Integer division by the phase count; for example, stride 4 with 2 phases gives slice
        // stride 2, and stride 3 with 2 phases gives 1.
        int strideSliceH = (origSH/optConvParams.getNofPhasesH());
        int strideSliceW = (origSW/optConvParams.getNofPhasesW());
        flnInfoFxpPtr.setParam(strideSliceHName,strideSliceH);
        flnInfoFxpPtr.setParam(strideSliceWName,strideSliceW);
    }

    @Override
    protected void setParams(FlnInfoFxp flnInfoFxpPtr) {
        super.setParams(flnInfoFxpPtr);
        // The plain strides are removed because setStrideKernelParams has already replaced them
        // with phase counts and slice strides, and dilation is fixed at 1.
        flnInfoFxpPtr.removeParam("strideH");
        flnInfoFxpPtr.removeParam("strideW");
        flnInfoFxpPtr.setParam(dilationHName,1);
        flnInfoFxpPtr.setParam(dilationWName,1);
        TensorDescFlp descFlpIn = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp descFlpCoeff = flnInfoLogicPtr.getConst(coeffName).getDesc();
        TensorDescFlp descOut = flnInfoLogicPtr.getOutput(ofmapName);
        Integer sH = flnInfoLogicPtr.getParam("strideH").getInt();
        Integer sW = flnInfoLogicPtr.getParam("strideW").getInt();
        // Returns (width, height), so first is stored as the W value and second as the H value.
        Tuple2<Integer,Integer> zpfinal = getZpWithoutPaddingFromChangingSimd(descFlpIn,descFlpCoeff,
                descOut,sH,sW);
        flnInfoFxpPtr.setParam(wZpNoGarbage,zpfinal.first);
        flnInfoFxpPtr.setParam(hZpNoGarbage,zpfinal.second);
        flnInfoFxpPtr.setParam("ifmapExp", flnInfoLogicPtr.getInput(ConvQrQBase.ifmapName).getExp()[0]);
        flnInfoFxpPtr.setParam("ofmapExp", flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);
        // Reads the fixed-point input stored by setInputs, so setParams has to run after
        // setInputs, as it does in exec.
        flnInfoFxpPtr.setParam("inputUnsigned",flnInfoFxpPtr.getInput(ifmapName).getMant().unsigned);
    }


    // returns (minimal ifmap width, minimal ifmap height) covered by the poly-phase kernel
    private Tuple2<Integer,Integer> getZpWithoutPaddingFromChangingSimd(TensorDescFlp descFlpIn,
                                                                        TensorDescFlp coeffDescFlp,
                                                                        TensorDescFlp descOut,
                                                                        Integer sH, Integer sW)
                                                                        throws RuntimeException {
        int origKh = (int) coeffDescFlp.getShape().get(0);
        int origKw = (int) coeffDescFlp.getShape().get(1);
        OptConvParams optConvParams = new OptConvParams(origKh,origKw,sH,sW,coeffDescFlp.getNBits());
        int kHPP =optConvParams.getkHPolyPhase();
        int kWPP =optConvParams.getkWPolyPhase();
        // Kernel extent covered by all phases together, that is, the phase count times the
        // per-phase kernel size.
        int kHUsed = optConvParams.getNofPhasesH()*kHPP;
        int kWUsed = optConvParams.getNofPhasesW()*kWPP;
        int Hout =(int) descOut.getShape().get(0);
        int Wout =(int) descOut.getShape().get(1);
        // For example, 2 phases of height 2 give kHUsed 4; with Hout 10 and sH 2 this gives 4 +
        // 9*2 = 22 rows.
        int minIfmapH = kHUsed + (Hout-1)*sH;
        int minIfmapW = kWUsed + (Wout-1)*sW;
        return new Tuple2<>(minIfmapW,minIfmapH);
    }
}
